// Stands in for iaik.x509.ocsp.OCSPException of the IAIK X.509 library (written from the project's callers).
package iaik.x509.ocsp;

/**
 * Thrown when an OCSP request or response cannot be built, read or checked.
 */
public class OCSPException extends Exception {

    private static final long serialVersionUID = 1L;

    public OCSPException() {
    }

    public OCSPException(String msg) {
        super(msg);
    }
}
