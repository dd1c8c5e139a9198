/*
 * Drives the Verify tab end to end. It starts StandInServices, points the configuration file and
 * the TSL address at a temporary directory and the services, builds a frame holding a VerifyPanel,
 * and signs two data files, one as CAdES and one as XAdES. The XAdES data file is then rewritten,
 * both signatures are added to the panel and Verify is clicked. The test waits by polling for the
 * model rows, for the progress dialog to close and for the statistics dialog. It then checks the
 * counts, each file's result and that no panel component was marked dirty off the event thread,
 * and the finally block undoes each global change.
 */
package pl.pelritec.pcja;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import pl.pelritec.pcja.configuration.Configuration;
import pl.pelritec.pcja.gui.VerifyPanel;
import pl.pelritec.pcja.gui.components.VerifyStatsDialog;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.etsi.UniETSI;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.xades.SignatureType;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.MultiInfoProgressDialog;
import pl.pelritec.swing.table.FileTableModel;
import pl.pelritec.swing.table.FileToVerify;
import standin.StandInServices;
import standin.TestPki;

/** The Verify tab (VerifyPanel) under Xvfb: a valid CAdES and a XAdES over changed data, the signer trusted through the TSL. */
class VerifyTabTest {

    @Test
    @Timeout(value = 120, unit = TimeUnit.SECONDS)
    void verifiesSignaturesAndShowsTheTamperedOneAsNegative(@TempDir Path dir) throws Exception {
        StandInServices services = StandInServices.start(dir.resolve("pki"), 0, 0);
        // The previous configuration file is kept so the finally block can put it back for later
        // tests.
        File previousConf = Config.getConfigurationFile();
        Config.setConfigurationFile(dir.resolve("conf.xml").toFile());
        // The TSL address has to be set before the VerifyPanel is built on the event thread below.
        System.setProperty("pl.pelritec.smartsign.tsl.url", services.baseUrl() + "/tsl.xml");
        SmartSign.installLookAndFeel(Configuration.getInstance().getTheme());
        // One-element arrays let the event-thread lambdas hand the frame and panel back to the
        // test thread, since lambdas can only capture effectively final locals.
        JFrame[] frame = new JFrame[1];
        VerifyPanel[] panel = new VerifyPanel[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                frame[0] = new JFrame();
                Dialogs.getInstance().setGlobalParent(frame[0]);
                // the panel registers the qualified CAs of the trusted list
                panel[0] = new VerifyPanel();
                frame[0].add(panel[0]);
                frame[0].setSize(1000, 700);
                frame[0].setVisible(true);
            });
            // sign writes umowa.txt.sig and aneks.txt.xades next to their data files in dir.
            File cades = sign(services, dir, "umowa.txt", false);
            File xades = sign(services, dir, "aneks.txt", true);
            // Rewriting aneks.txt after signing leaves the detached XAdES covering changed data,
            // so that file is expected to verify negatively while the CAdES one stays positive.
            Files.writeString(dir.resolve("aneks.txt"), "zmieniony aneks");

            SwingUtilities.invokeAndWait(() -> panel[0].addFiles(cades, xades));
            // The panel may hold several tables; the file list is the one whose model is a
            // FileTableModel, and get() throws if there is none.
            JTable table = find(panel[0], JTable.class).stream().filter(t -> t.getModel() instanceof FileTableModel).findFirst().get();
            FileTableModel model = (FileTableModel) table.getModel();
            // The rows may arrive after invokeAndWait returns, so the test waits for both rows and
            // then for the progress dialog to go away.
            while (model.getRowCount() < 2) {
                Thread.sleep(100);
            }
            // the adding job has ended once its progress dialog is gone
            while (List.of(Window.getWindows()).stream().anyMatch(w -> w instanceof MultiInfoProgressDialog && w.isShowing())) {
                Thread.sleep(100);
            }
            // the tab's table and details are changed on the event thread alone while it verifies
            List<String> offEventThread = new CopyOnWriteArrayList<>();
            // The replacement RepaintManager records the class name of every panel descendant
            // marked dirty from a thread other than the event thread, then still passes the call
            // on; a CopyOnWriteArrayList is used because these calls can come from any thread.
            SwingUtilities.invokeAndWait(() -> RepaintManager.setCurrentManager(new RepaintManager() {
                @Override
                public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
                    if (!SwingUtilities.isEventDispatchThread() && SwingUtilities.isDescendingFrom(c, panel[0])) {
                        offEventThread.add(c.getClass().getSimpleName());
                    }
                    super.addDirtyRegion(c, x, y, w, h);
                }
            }));
            // The button is matched by its text from the Bundle resource, so a change to that
            // label moves the test along with it.
            String verifyText = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("VerifyPanel.green_verifyButton.text");
            AbstractButton verify = find(panel[0], AbstractButton.class).stream().filter(b -> verifyText.equals(b.getText())).findFirst().get();
            // invokeLater rather than invokeAndWait lets the test thread go on to poll for the
            // statistics dialog while the click runs.
            SwingUtilities.invokeLater(verify::doClick);

            VerifyStatsDialog stats = null;
            // The loop polls every 200 ms until a showing VerifyStatsDialog appears; the
            // 120-second timeout ends the test if it never does.
            while (stats == null) {
                Thread.sleep(200);
                for (Window w : Window.getWindows()) {
                    if (w instanceof VerifyStatsDialog && w.isShowing()) {
                        stats = (VerifyStatsDialog) w;
                    }
                }
            }
            // Labels are collected in component order, so the expected list pairs each caption
            // with its count: two files, one positive, one negative, none unverified.
            List<String> texts = new ArrayList<>();
            for (JLabel l : find(stats, JLabel.class)) {
                texts.add(l.getText());
            }
            // The dialog is disposed before the assertions, so a failing assertion still leaves it
            // closed.
            SwingUtilities.invokeAndWait(stats::dispose);
            assertEquals(List.of("Razem:", "2", "Pozytywnie:", "1", "Negatywnie:", "1", "Niezweryfikowane:", "0"), texts);
            assertEquals(List.of(), offEventThread);

            // Model entries are matched to the signature files with equals and then cast to
            // FileToVerify to read their results.
            FileToVerify valid = (FileToVerify) model.getAllFiles().stream().filter(cades::equals).findFirst().get();
            FileToVerify tampered = (FileToVerify) model.getAllFiles().stream().filter(xades::equals).findFirst().get();
            assertTrue(valid.isOk(), valid.getErrorMessage());
            assertFalse(tampered.isOk());
            // The tampered file must count as verified yet not ok, and its message must hold the
            // word the next assertion looks for.
            assertTrue(tampered.isVerified());
            assertTrue(tampered.getErrorMessage().contains("negatywnie"), tampered.getErrorMessage());
        } finally {
            // Passing null lets Swing create a default RepaintManager again. After that, the frame
            // is disposed and the property, the configuration file and the QCA-TSL store the panel
            // registered are reset, and the services stop last.
            SwingUtilities.invokeAndWait(() -> RepaintManager.setCurrentManager(null));
            SwingUtilities.invokeAndWait(() -> frame[0].dispose());
            System.clearProperty("pl.pelritec.smartsign.tsl.url");
            Config.setConfigurationFile(previousConf);
            UniCertificateStoreManagerFactory.getInstance().removeCertificateStore("QCA-TSL");
            services.stop();
        }
    }

    /** A detached signature of a new data file, made by the engine the Sign tab uses. */
    private static File sign(StandInServices services, Path dir, String name, boolean xades) throws Exception {
        File data = dir.resolve(name).toFile();
        Files.writeString(data.toPath(), "Umowa o dzieło " + name);
        // The suffix chosen here, .xades or .sig, is part of the file name the panel is later
        // given.
        File signature = new File(data.getPath() + (xades ? ".xades" : ".sig"));
        ClassLoader cl = VerifyTabTest.class.getClassLoader();
        try (OutputStream out = new FileOutputStream(signature)) {
            if (xades) {
                UniXAdES engine = UniXAdESFactory.getInstance();
                // Each engine gets a qualified signature policy from the test classpath before it
                // signs.
                try (InputStream policy = cl.getResourceAsStream("policy/xades_qualified.xml")) {
                    engine.setSignaturePolicy(policy);
                }
                // XAdES is made over the data file's URI as DETACHED, so the signature refers to
                // aneks.txt and is affected by its later rewrite.
                engine.signBinaryQualified(data.toURI(), services.pki().certificate(TestPki.SIGNER), services.pki().key(TestPki.SIGNER),
                        SignatureType.DETACHED, out);
            } else {
                UniETSI engine = UniETSIFactory.getInstance();
                try (InputStream policy = cl.getResourceAsStream("policy/cades_qualified.spol")) {
                    engine.setSignaturePolicy(policy);
                }
                // CAdES is given the data bytes read into memory and EXPLICIT from the etsi
                // package's SignatureType, which is a different type from the XAdES SignatureType
                // imported above.
                engine.signQualified(new ByteArrayInputStream(Files.readAllBytes(data.toPath())), services.pki().certificate(TestPki.SIGNER),
                        services.pki().key(TestPki.SIGNER), pl.pelritec.procertum.etsi.SignatureType.EXPLICIT, out);
            }
        }
        return signature;
    }

    /**
     * Depth-first walk that returns every descendant of the given type, with parents listed before
     * their children; it descends into each child that is a Container, as every Swing component
     * is.
     */
    private static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }
}
