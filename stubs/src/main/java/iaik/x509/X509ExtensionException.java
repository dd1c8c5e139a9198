// Stands in for iaik.x509.X509ExtensionException of the IAIK X.509 library (written from the project's callers).
package iaik.x509;

/**
 * Thrown when a certificate extension cannot be decoded or encoded.
 */
public class X509ExtensionException extends Exception {

    private static final long serialVersionUID = 1L;

    public X509ExtensionException() {
    }

    public X509ExtensionException(String msg) {
        super(msg);
    }
}
