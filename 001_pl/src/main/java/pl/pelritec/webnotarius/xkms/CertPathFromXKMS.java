package pl.pelritec.webnotarius.xkms;

import java.security.cert.X509Certificate;
import java.util.List;

/** Ścieżka certyfikacji zwrócona przez usługę XKMS. */
public class CertPathFromXKMS {

    private final List<X509Certificate> certs;
    private final boolean isQualified;

    public CertPathFromXKMS(List<X509Certificate> certs, boolean isQualified) {
        this.certs = certs;
        this.isQualified = isQualified;
    }

    /** Certyfikaty ścieżki w kolejności z odpowiedzi. */
    public List<X509Certificate> getCerts() {
        return certs;
    }

    /** Czy sprawdzany certyfikat jest kwalifikowany. */
    public boolean isIsQualified() {
        return isQualified;
    }
}
