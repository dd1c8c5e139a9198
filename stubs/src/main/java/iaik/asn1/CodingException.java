// Stands in for iaik.asn1.CodingException of the IAIK ASN.1 library (written from the project's callers).
package iaik.asn1;

/**
 * Thrown when an ASN.1 structure cannot be encoded or decoded.
 */
public class CodingException extends Exception {

    private static final long serialVersionUID = 1L;

    public CodingException() {
    }

    public CodingException(String msg) {
        super(msg);
    }
}
