// Stands in for iaik.xml.crypto.utils.URIException of the IAIK XML security library (written from
// the project's callers).
package iaik.xml.crypto.utils;

public class URIException extends Exception {

    public URIException() {
    }

    public URIException(String message) {
        super(message);
    }
}
