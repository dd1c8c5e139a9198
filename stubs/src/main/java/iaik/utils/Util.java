// Stands in for iaik.utils.Util of the IAIK utility library (written from the project's callers).
package iaik.utils;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.util.encoders.Hex;

import iaik.x509.X509Certificate;

/**
 * Small helpers.
 */
public class Util {

    private Util() {
    }

    /**
     * Orders certificates into one chain by issuer and subject names: the end-entity certificate
     * first and the root last, or the other way round when reverse is true.
     *
     * @throws CertificateException if the certificates do not form exactly one chain
     */
    public static X509Certificate[] arrangeCertificateChain(X509Certificate[] certs, boolean reverse)
            throws CertificateException {
        List<X509Certificate> left = new ArrayList<>(Arrays.asList(certs));
        X509Certificate leaf = null;
        for (X509Certificate c : left) {
            if (!issuesAnother(c, left)) {
                if (leaf != null) {
                    throw new CertificateException("The certificates form more than one chain");
                }
                leaf = c;
            }
        }
        if (leaf == null) {
            throw new CertificateException("No end-entity certificate among the certificates");
        }
        List<X509Certificate> chain = new ArrayList<>();
        X509Certificate current = leaf;
        while (current != null) {
            chain.add(current);
            left.remove(current);
            X509Certificate next = null;
            if (!current.getIssuerX500Principal().equals(current.getSubjectX500Principal())) {
                for (X509Certificate c : left) {
                    if (c.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
                        next = c;
                        break;
                    }
                }
            }
            current = next;
        }
        if (!left.isEmpty()) {
            throw new CertificateException("Certificates outside the chain: " + left.size());
        }
        if (reverse) {
            java.util.Collections.reverse(chain);
        }
        return chain.toArray(new X509Certificate[0]);
    }

    private static boolean issuesAnother(X509Certificate issuer, List<X509Certificate> certs) {
        for (X509Certificate c : certs) {
            if (c != issuer && c.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
                return true;
            }
        }
        return false;
    }

    /** The bytes as lower-case hex digits, two a byte, without separators. */
    public static String toString(byte[] b) {
        return Hex.toHexString(b);
    }
}
