/*
 * Holds a certificate entry together with its private key in one mutable object.
 */
package pl.pelritec.pcja.util;

import java.security.PrivateKey;

import pl.pelritec.procertum.pkcs11.CertificateEntry;

public class CertificateEntryAndPrivateKey {
	private CertificateEntry certificateEntry;
	private PrivateKey privateKey;

	/**
	 * Only this constructor rejects nulls.
	 */
	public CertificateEntryAndPrivateKey(final CertificateEntry certificateEntry, final PrivateKey privateKey) {
		if (certificateEntry == null || privateKey == null) {
			throw new IllegalArgumentException("certificateEntry or privateKey is null");
		}
		this.certificateEntry = certificateEntry;
		this.privateKey = privateKey;
	}

    /**
     * The no-argument constructor and the setters accept null, so either getter may return null.
     */
    public CertificateEntryAndPrivateKey() { }

	public CertificateEntry getCertificateEntry() {
		return certificateEntry;
	}

	public void setCertificateEntry(final CertificateEntry certificateEntry) {
		this.certificateEntry = certificateEntry;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(final PrivateKey privateKey) {
		this.privateKey = privateKey;
	}
}
