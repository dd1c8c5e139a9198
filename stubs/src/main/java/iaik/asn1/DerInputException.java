// Stands in for iaik.asn1.DerInputException of the IAIK ASN.1 library (written from the project's callers).
package iaik.asn1;

/**
 * Thrown when DER input is malformed.
 */
public class DerInputException extends CodingException {

    private static final long serialVersionUID = 1L;

    public DerInputException() {
    }

    public DerInputException(String msg) {
        super(msg);
    }
}
