// Stands in for iaik.xml.filter.impl.dsig.SkipException of the IAIK XML security library
// (written from the project's callers).
package iaik.xml.filter.impl.dsig;

/** Raised by {@link FilterIterator#skip(Object)} when an item cannot be judged. */
public class SkipException extends Exception {

    public SkipException() {
    }

    public SkipException(String message) {
        super(message);
    }
}
