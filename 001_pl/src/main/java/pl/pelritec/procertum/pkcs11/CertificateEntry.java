package pl.pelritec.procertum.pkcs11;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import iaik.pkcs.pkcs11.TokenInfo;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateUsage;

/** Certyfikat dostępny do podpisu lub odszyfrowania: z karty (token PKCS#11), magazynu systemu albo pliku. */
public class CertificateEntry {

    private final X509Certificate certificate;
    private final TokenInfo tokenInfo;

    /** @param tokenInfo opis tokenu, na którym jest klucz; null dla certyfikatu spoza tokenu */
    public CertificateEntry(X509Certificate certificate, TokenInfo tokenInfo) {
        this.certificate = certificate;
        this.tokenInfo = tokenInfo;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /** Opis tokenu albo null. */
    public TokenInfo getTokenInfo() {
        return tokenInfo;
    }

    /** Czy certyfikat jest kwalifikowany (certyfikat, którego nie da się odczytać, nie jest). */
    public boolean isCertificateQualified() {
        try {
            return CertificateUsage.isQualified(certificate);
        } catch (CertificateException e) {
            return false;
        }
    }

    /** Ścieżka certyfikacji certyfikatu, zbudowana z magazynów certyfikatów. */
    public CertificationPath getCertificationPath() throws PKIException {
        return UniCertificateStoreManagerFactory.getInstance().getCertificationPath(certificate);
    }
}
