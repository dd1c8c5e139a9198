package pl.pelritec.swing;

/**
 * {@link javax.swing.SwingWorker} z flagą anulowania. {@link #requestCancel()} niczego nie
 * przerywa: {@code doInBackground} sam sprawdza {@link #isCancelRequested()} i kończy pracę, a
 * {@code done()} wykonuje się dopiero po jego zakończeniu.
 */
public abstract class SwingWorker<T, V> extends javax.swing.SwingWorker<T, V> {

    private volatile boolean cancelRequested = false;

    /** Prosi zadanie o zakończenie przy najbliższym sprawdzeniu flagi. */
    public void requestCancel() {
        cancelRequested = true;
    }

    public boolean isCancelRequested() {
        return cancelRequested;
    }
}
