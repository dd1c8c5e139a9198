// Stands in for iaik.x509.ocsp.UnknownResponseException of the IAIK X.509 library (written from the
// project's callers).
package iaik.x509.ocsp;

/**
 * Thrown when an OCSP response carries a response type other than the basic one (an OCSP error,
 * so callers that handle OCSPException handle it too).
 */
public class UnknownResponseException extends OCSPException {

    private static final long serialVersionUID = 1L;

    public UnknownResponseException() {
    }

    public UnknownResponseException(String msg) {
        super(msg);
    }
}
