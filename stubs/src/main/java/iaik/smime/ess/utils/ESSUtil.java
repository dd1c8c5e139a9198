// Stands in for iaik.smime.ess.utils.ESSUtil of the IAIK S/MIME library (written from the project's
// callers).
package iaik.smime.ess.utils;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Helpers for ESS attributes.
 */
public class ESSUtil {

    private ESSUtil() {
    }

    /** The certificate as an iaik.x509.X509Certificate (the same object when it already is one). */
    public static iaik.x509.X509Certificate convertCertificate(X509Certificate cert) throws CertificateException {
        if (cert == null || cert instanceof iaik.x509.X509Certificate) {
            return (iaik.x509.X509Certificate) cert;
        }
        return new iaik.x509.X509Certificate(cert.getEncoded());
    }
}
