// Stands in for iaik.x509.attr.AttributeCertificate of the IAIK X.509 library: an attribute
// certificate (RFC 5755) over BouncyCastle (written from the project's callers).
package iaik.x509.attr;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;

import org.bouncycastle.cert.X509AttributeCertificateHolder;

/**
 * An X.509 attribute certificate read from its DER encoding.
 */
public class AttributeCertificate {

    private final X509AttributeCertificateHolder holder;

    public AttributeCertificate(byte[] encoding) throws CertificateException {
        try {
            holder = new X509AttributeCertificateHolder(encoding);
        } catch (IOException | RuntimeException e) {
            throw new CertificateException("Invalid attribute certificate: " + e.getMessage(), e);
        }
    }

    public AttributeCertificate(InputStream in) throws CertificateException, IOException {
        this(in.readAllBytes());
    }

    public byte[] getEncoded() throws IOException {
        return holder.getEncoded();
    }
}
