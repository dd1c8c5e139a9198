/*
 * Defers an action until a progress dialog is on screen, then runs it at most once on the event
 * dispatch thread. This holds whether the dialog opens later or is already showing. A null dialog
 * or action makes the call do nothing.
 */
package pl.pelritec.pcja.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import pl.pelritec.swing.MultiInfoProgressDialog;

/** Runs an action once, after the progress dialog has been opened.
 *
 */
public final class ProgressDialogOpenWaiter {

    private ProgressDialogOpenWaiter() {}

    public static void runWhenOpened(final MultiInfoProgressDialog progressDialog, final Runnable action) {
        if (progressDialog == null || action == null) {
            return;
        }

        // Shared by the listener and the queued task; compareAndSet lets only the first of them
        // remove the listener and run the action.
        final AtomicBoolean executed = new AtomicBoolean(false);
        final WindowAdapter listener = new WindowAdapter() {

            @Override
            public void windowOpened(final WindowEvent e) {
                runOnce();
            }

            @Override
            public void windowActivated(final WindowEvent e) {
                runOnce();
            }

            private void runOnce() {
                if (executed.compareAndSet(false, true)) {
                    progressDialog.removeWindowListener(this);
                    action.run();
                }
            }
        };
        progressDialog.addWindowListener(listener);

        // An already showing dialog may fire neither event again, so a queued task covers that
        // case.
        if (progressDialog.isShowing()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (executed.compareAndSet(false, true)) {
                        progressDialog.removeWindowListener(listener);
                        action.run();
                    }
                }
            });
        }
    }

}
