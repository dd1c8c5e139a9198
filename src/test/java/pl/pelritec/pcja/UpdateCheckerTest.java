/*
 * Starts StandInServices in a temporary directory with a system property naming an update version,
 * then asks UpdateChecker for updates against the services' update.xml and checks the returned
 * download address and the latest version. It then shows the update question on the event thread
 * while a second thread polls the open windows and answers the first showing dialog. The property
 * is set before the services start. The finally block stops the services and clears the property,
 * so later tests see neither.
 */
package pl.pelritec.pcja;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Window;
import java.net.URL;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import pl.pelritec.smartsign.version.Version;
import standin.StandInServices;

class UpdateCheckerTest {

    /** A newer version in the update file is offered to the user with its download address. */
    @Test
    @Timeout(value = 60, unit = TimeUnit.SECONDS)
    void newerVersionIsOffered(@TempDir Path dir) throws Exception {
        System.setProperty("standin.update.version", "99.0.0");
        StandInServices services = StandInServices.start(dir, 0, 0);
        try {
            // The assertions expect 99.0.0 to count as newer than Version.currentVersion(), and
            // the base address with a trailing slash to come back as the download URL.
            URL update = UpdateChecker.checkUpdates(new URL(services.baseUrl() + "/update.xml"), Version.currentVersion());
            assertEquals(new URL(services.baseUrl() + "/"), update);
            assertEquals("99.0.0", UpdateChecker.getLatestVersion());
            // The answer must come from a thread other than the test thread, which waits in
            // invokeAndWait until the dialog closes; this thread polls every 100 ms and ends after
            // answering one dialog.
            Thread answer = new Thread(() -> {
                try {
                    while (true) {
                        for (Window w : Window.getWindows()) {
                            if (w instanceof JDialog && w.isShowing()) {
                                // the question's own "No" answer, so no browser opens
                                SwingUtilities.invokeLater(() -> ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).setValue(JOptionPane.NO_OPTION));
                                return;
                            }
                        }
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            answer.start();
            SwingUtilities.invokeAndWait(() -> UpdateChecker.showUpdateAvailableOnInformation(null, "Aktualizacja", "Nowa wersja " + UpdateChecker.getLatestVersion(), update));
            // join ensures the answering thread has ended before the finally block stops the
            // services.
            answer.join();
        } finally {
            services.stop();
            System.clearProperty("standin.update.version");
        }
    }
}
