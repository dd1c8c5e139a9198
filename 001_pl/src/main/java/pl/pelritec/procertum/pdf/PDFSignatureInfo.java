/*
 * Holds the details of one PDF signature as a mutable SignatureInfo bean that is filled through
 * its setters. The content file name is always null, and counter signatures, OCSP values and
 * archive timestamps are always empty lists because this class stores none of them. The timestamp
 * and data reference lists are created on first read, and their getters return the stored list
 * itself, so callers can add to it directly.
 */
package pl.pelritec.procertum.pdf;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;

public class PDFSignatureInfo implements SignatureInfo {

	private String id;
	private X509Certificate certificate;
	private byte[] firstTimeStamp;
	private List<byte[]> signatureTimeStamps;
	private List<SignedDataReference> signedDataReferences;
	private Date signingTime;
	private String signatureAlgorithm;
	/**
	 * Starts empty, but setAnnotations(null) makes getAnnotations return null, because that getter
	 * has no lazy fallback.
	 */
	private List<Integer> annotations = new ArrayList<Integer>();

	@Override
	public X509Certificate getCertificate() {
		return certificate;
	}

	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

	@Override
	public String getContentFileName() {
		return null;
	}

	@Override
	public List<SignatureInfo> getCounterSignatures() {
		// Immutable empty list: adding to it throws UnsupportedOperationException.
		return Collections.emptyList(); // nie ma
	}

	@Override
	public byte[] getFirstTimeStamp() {
		return firstTimeStamp;
	}

	public void setFirstTimeStamp(byte[] firstTimeStamp) {
		this.firstTimeStamp = firstTimeStamp;
	}

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public List<byte[]> getOCSPValues() {
		return Collections.emptyList();
	}

	@Override
	public List<byte[]> getSignatureTimeStamps() {
		// This also recreates the list after setSignatureTimeStamps(null), so the getter never
		// returns null; getSignedDataReferences below works the same way.
		if (signatureTimeStamps == null) {
			signatureTimeStamps = new ArrayList<byte[]>();
		}
		return signatureTimeStamps;
	}

	public void setSignatureTimeStamps(List<byte[]> signatureTimeStamps) {
		this.signatureTimeStamps = signatureTimeStamps;
	}

	@Override
	public List<SignedDataReference> getSignedDataReferences() {
		if (signedDataReferences == null) {
			signedDataReferences = new ArrayList<SignedDataReference>();
		}
		return signedDataReferences;
	}

	public void setSignedDataReferences(List<SignedDataReference> signedDataReferences) {
		this.signedDataReferences = signedDataReferences;
	}

	@Override
	public Date getSigningTime() {
		return signingTime;
	}

	public void setSigningTime(Date signingTime) {
		this.signingTime = signingTime;
	}

	@Override
	public List<byte[]> getArchiveTimeStamps() {
		return Collections.emptyList();
	}

	@Override
	public List<Integer> getAnnotations() {
		return annotations;
	}

	public void setAnnotations(List<Integer> annotations) {
		this.annotations = annotations;
	}

	@Override
	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public void setSignatureAlgorithm(String signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}
}
