// Stands in for iaik.x509.ocsp.Response of the IAIK X.509 library (written from the project's callers).
package iaik.x509.ocsp;

/**
 * The response carried in the response bytes of an OCSP response; {@link BasicOCSPResponse} is the
 * only type known here.
 */
public abstract class Response {

    /** A short name of the response type, usable in a file name. */
    public abstract String getName();
}
