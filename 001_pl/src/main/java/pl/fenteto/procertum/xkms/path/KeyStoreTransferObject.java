/*
 * Carries a list of certificate authority certificates together with a flag saying whether they
 * are qualified authorities.
 */
package pl.fenteto.procertum.xkms.path;

import java.security.cert.X509Certificate;
import java.util.List;

/** Certyfikaty urzędów do przekazania między magazynami, z oznaczeniem urzędów kwalifikowanych. */
public class KeyStoreTransferObject {

    private final List<X509Certificate> x509CertificateList;
    private final boolean qualified;

    public KeyStoreTransferObject(List<X509Certificate> x509CertificateList, boolean qualified) {
        // The list is stored as given, without a copy, so later changes by the caller are visible
        // through the getter.
        this.x509CertificateList = x509CertificateList;
        this.qualified = qualified;
    }

    public List<X509Certificate> getX509CertificateList() {
        return x509CertificateList;
    }

    public boolean isQualified() {
        return qualified;
    }
}
