// Stands in for iaik.x509.X509ExtensionInitException of the IAIK X.509 library (written from the project's callers).
package iaik.x509;

/**
 * Thrown when an extension read from a certificate cannot be initialised from its value.
 */
public class X509ExtensionInitException extends X509ExtensionException {

    private static final long serialVersionUID = 1L;

    public X509ExtensionInitException() {
    }

    public X509ExtensionInitException(String msg) {
        super(msg);
    }
}
