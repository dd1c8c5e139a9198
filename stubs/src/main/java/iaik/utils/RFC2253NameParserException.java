// Stands in for iaik.utils.RFC2253NameParserException of the IAIK utility library (written from the project's callers).
package iaik.utils;

/**
 * Thrown when a string is not a distinguished name in RFC 2253 form.
 */
public class RFC2253NameParserException extends Exception {

    private static final long serialVersionUID = 1L;

    public RFC2253NameParserException() {
    }

    public RFC2253NameParserException(String msg) {
        super(msg);
    }
}
