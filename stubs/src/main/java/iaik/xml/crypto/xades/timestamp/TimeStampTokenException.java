// Stands in for iaik.xml.crypto.xades.timestamp.TimeStampTokenException of the IAIK XAdES library
// (written from the project's callers).
package iaik.xml.crypto.xades.timestamp;

public class TimeStampTokenException extends Exception {

    public TimeStampTokenException() {
    }

    public TimeStampTokenException(String message) {
        super(message);
    }

    public TimeStampTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
