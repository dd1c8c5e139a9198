package pl.pelritec.pcja.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import pl.pelritec.pcja.Config;
import pl.pelritec.pcja.SmartSign;
import pl.pelritec.pcja.configuration.Configuration;
import pl.pelritec.pcja.gui.components.TimestampingStatsDialog;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.OverrideTimeStampDialog;
import standin.StandInServices;
import standin.TestPki;

/** The Timestamp tab against the stand-in TSA, under Xvfb: add a file, press the button, read the .tsr. */
class TimestampPanelTest {

    @TempDir
    static Path dir;
    static StandInServices services;

    @BeforeAll
    static void start() throws Exception {
        services = StandInServices.start(dir.resolve("pki"), 0, 0);
    }

    @AfterAll
    static void stop() {
        services.stop();
    }

    private File previousConfiguration;

    @BeforeEach
    void useOwnConfiguration() {
        previousConfiguration = Config.getConfigurationFile();
        Config.setConfigurationFile(dir.resolve("conf.xml").toFile());
    }

    @AfterEach
    void restoreConfiguration() {
        Config.setConfigurationFile(previousConfiguration);
    }

    private static <T> T find(Container c, Class<T> type, String name) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && (name == null || name.equals(k.getName())
                    || k instanceof AbstractButton && name.equals(((AbstractButton) k).getText()))) {
                return type.cast(k);
            }
            if (k instanceof Container) {
                T t = find((Container) k, type, name);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    private static <T> T await(Supplier<T> what) throws Exception {
        Object[] r = new Object[1];
        while (r[0] == null) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> r[0] = what.get());
        }
        @SuppressWarnings("unchecked")
        T t = (T) r[0];
        return t;
    }

    /** Opens the panel with the file in a frame, as the main window does, and presses "Oznakuj czasem". */
    private static JFrame stamp(File data) throws Exception {
        Configuration conf = Configuration.getInstance();
        conf.setTimestampTsaAddress(services.baseUrl() + "/tsa");
        conf.setSaveTimestampToSpecifiedLocation(false);
        conf.setSignTimestampRequest(false);
        // the program's look and feel, installed as its start does (the panels' painters read its theme)
        SmartSign.installLookAndFeel(Configuration.Theme.DEFAULT);

        TimestampPanel[] panel = new TimestampPanel[1];
        JFrame[] frame = new JFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new JFrame();
            Dialogs.getInstance().setGlobalParent(frame[0]);
            panel[0] = new TimestampPanel();
            frame[0].add(panel[0]);
            frame[0].pack();
            frame[0].setVisible(true);
            panel[0].addFiles(data);
        });
        JTable table = find(panel[0], JTable.class, null);
        await(() -> table.getRowCount() == 1 ? Boolean.TRUE : null);
        SwingUtilities.invokeLater(() -> find(panel[0], JButton.class, "green_stampButton").doClick());
        return frame[0];
    }

    private static <T extends Window> T showing(Class<T> type, String title) throws Exception {
        return await(() -> {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing() && (title == null || title.equals(((Dialog) w).getTitle()))) {
                    return type.cast(w);
                }
            }
            return null;
        });
    }

    @Test
    @Timeout(value = 60, unit = TimeUnit.SECONDS)
    void timestampButtonWritesAVerifiableTokenBesideTheFile() throws Exception {
        File data = Files.writeString(dir.resolve("umowa.txt"), "Umowa do oznakowania czasem").toFile();
        JFrame frame = stamp(data);
        TimestampingStatsDialog stats = showing(TimestampingStatsDialog.class, null);
        SwingUtilities.invokeAndWait(() -> {
            stats.dispose();
            frame.dispose();
        });

        File tsr = new File(data.getPath() + ".tsr");
        assertTrue(tsr.isFile(), "no " + tsr);
        TimeStampToken token = new TimeStampToken(new CMSSignedData(Files.readAllBytes(tsr.toPath())));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(data.toPath())),
                token.getTimeStampInfo().getMessageImprintDigest());
        assertEquals(TestPki.TSA_POLICY, token.getTimeStampInfo().getPolicy().getId());
        token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(services.pki().certificate(TestPki.TSA)));
    }

    @Test
    @Timeout(value = 60, unit = TimeUnit.SECONDS)
    void cancelInTheExistingTokenDialogKeepsTheToken() throws Exception {
        File data = Files.writeString(dir.resolve("dane.xml"), "<dane/>").toFile();
        Path tsr = Files.writeString(dir.resolve("dane.xml.tsr"), "istniejący znacznik");
        byte[] before = Files.readAllBytes(tsr);
        JFrame frame = stamp(data);
        OverrideTimeStampDialog ask = showing(OverrideTimeStampDialog.class, null);
        SwingUtilities.invokeLater(() -> find(ask, JButton.class, "Anuluj").doClick());
        JDialog cancelled = showing(JDialog.class, "Operacja anulowana");
        SwingUtilities.invokeLater(() -> find(cancelled, JButton.class, null).doClick());
        TimestampingStatsDialog stats = showing(TimestampingStatsDialog.class, null);
        SwingUtilities.invokeAndWait(() -> {
            stats.dispose();
            frame.dispose();
        });
        assertArrayEquals(before, Files.readAllBytes(tsr));
    }
}
