// Stands in for iaik.xml.filter.impl.dsig.FilterIterator of the IAIK XML security library: a
// look-ahead iterator that drops the items its subclass skips (written from the project's callers).
package iaik.xml.filter.impl.dsig;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class FilterIterator implements Iterator {

    private final Iterator parent;
    private Object next;
    private boolean ready;

    public FilterIterator(Iterator parent) {
        this.parent = parent;
    }

    /** True when the item must not be handed on. */
    protected abstract boolean skip(Object obj) throws SkipException;

    @Override
    public boolean hasNext() {
        while (!ready && parent.hasNext()) {
            Object candidate = parent.next();
            try {
                if (!skip(candidate)) {
                    next = candidate;
                    ready = true;
                }
            } catch (SkipException e) {
                throw new IllegalStateException(e);
            }
        }
        return ready;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        ready = false;
        Object result = next;
        next = null;
        return result;
    }
}
