/*
 * Builds the SmartSign main window on the Swing event thread with a configuration file in a
 * per-test temporary directory, then checks its tabs, that settings survive a restart, and that
 * the Sign tab paints under another theme. Dialogs the window opens are found by polling all
 * windows from the test thread and disposed there. Buttons and fields are located by the text from
 * the program's resource bundle. After each test the configuration file is restored and the
 * timestamp, encrypt and decrypt switches are turned off.
 */
package pl.pelritec.pcja;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import pl.pelritec.pcja.configuration.Configuration;
import pl.pelritec.pcja.gui.AboutPanel;
import pl.pelritec.pcja.gui.SignPanel;
import pl.pelritec.smartsign.version.Version;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.system.dialogs.SystemPropertiesDialog;

/** The main window under Xvfb. */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class SmartSignTest {
    /**
     * Labels come from the program's own bundle, so lookups by displayed text follow its
     * translations.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
    private File previous;

    @BeforeEach
    void useOwnConfiguration(@TempDir Path home) {
        previous = Config.getConfigurationFile();
        // Each test reads and saves its own file, so settings saved in one test cannot reach
        // another.
        Config.setConfigurationFile(home.resolve("conf.xml").toFile());
        // closing the window must not end the test JVM (the close event comes after the test, so it stays off)
        Config.setSystemExitAfterCloseEnabled(false);
    }

    @AfterEach
    void restore() {
        Config.setConfigurationFile(previous);
        // Turned off after every test, whether or not the test switched them on.
        Config.setTimestampEnabled(false);
        Config.setEncryptEnabled(false);
        Config.setDecryptEnabled(false);
    }

    /**
     * With the default switches the window holds the sign and verify tabs and the fixed ones, and
     * parents every dialog; the About tab shows the build's version and opens the system information.
     */
    @Test
    void mainWindowShowsItsTabs() throws Exception {
        Configuration conf = Configuration.getInstance();
        SmartSign.installLookAndFeel(conf.getTheme());
        // A one-element array lets the lambda run on the event thread store the frame for the test
        // thread.
        SmartSign[] frame = new SmartSign[1];
        List<String> titles = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new SmartSign(conf);
            frame[0].setVisible(true);
            // The tabbed pane is expected as the content pane's first component.
            JTabbedPane tabs = (JTabbedPane) frame[0].getContentPane().getComponent(0);
            for (int i = 0; i < tabs.getTabCount(); i++) {
                titles.add(tabs.getTitleAt(i));
            }
            AboutPanel about = find(frame[0], AboutPanel.class, null);
            // The About tab must hold a text field whose text is exactly the current version
            // string.
            assertTrue(find(about, JTextField.class, Version.currentVersion().toString()) != null);
            // The dialog this click opens is closed later by closeDialog, after the event-thread
            // block returns.
            find(about, AbstractButton.class, bundle.getString("AboutPanel.systemInformationsButton.text")).doClick();
        });
        assertEquals(List.of("Podpisz", "Weryfikuj", "Karty", "Historia", "Ustawienia", "Pomoc", "O programie"), titles);
        assertSame(frame[0], Dialogs.getInstance().getGlobalParent());
        // The first showing JDialog found must be the system properties dialog.
        assertTrue(closeDialog() instanceof SystemPropertiesDialog);
        SwingUtilities.invokeAndWait(frame[0]::dispose);
    }

    /** Settings saved in the Settings tab are in the user file: a restarted window shows them. */
    @Test
    void settingsAreSavedForTheNextStart() throws Exception {
        // A new Configuration reads the file chosen in useOwnConfiguration.
        Configuration conf = new Configuration();
        // The three switches are set before the window is built; restore() turns them off again.
        Config.setTimestampEnabled(true);
        Config.setEncryptEnabled(true);
        Config.setDecryptEnabled(true);
        SmartSign[] frame = new SmartSign[1];
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new SmartSign(conf);
            find(frame[0], AbstractButton.class, bundle.getString("SmartSign.settings.history")).setSelected(true);
            find(frame[0], AbstractButton.class, bundle.getString("SmartSign.settings.confirmExit")).setSelected(false);
            // a row of each tab's settings
            find(frame[0], AbstractButton.class, bundle.getString("SmartSign.settings.pdf")).setSelected(true);
            find(frame[0], AbstractButton.class, bundle.getString("SmartSign.settings.verifyQualified")).setSelected(false);
            find(frame[0], AbstractButton.class, bundle.getString("SmartSign.settings.signTimestampRequest")).setSelected(true);
            AbstractButton encryptFolder = find(frame[0], AbstractButton.class, bundle.getString("SmartSign.settings.encryptFolder"));
            encryptFolder.setSelected(true);
            // The folder field is looked up inside the checkbox's parent, so it is the field
            // beside that checkbox.
            find(encryptFolder.getParent(), JTextField.class, null).setText(System.getProperty("java.io.tmpdir"));
            // ticked with no folder chosen: the Decrypt tab keeps writing beside its input
            find(frame[0], AbstractButton.class, bundle.getString("SmartSign.settings.decryptFolder")).setSelected(true);
        });
        // the save button confirms with a modal message, closed from here
        SwingUtilities.invokeLater(() -> find(frame[0], AbstractButton.class, bundle.getString("SmartSign.settings.save")).doClick());
        // Closes the confirmation shown by the save button, which lets the posted click finish.
        closeDialog();
        SwingUtilities.invokeAndWait(frame[0]::dispose);

        // A fresh Configuration reads only what the save wrote to the file.
        Configuration restarted = new Configuration();
        assertTrue(restarted.isHistoryLogsSelected());
        assertFalse(restarted.getConfirmExit());
        assertTrue(restarted.isPdfSignAllowed());
        assertFalse(restarted.isVerifyQualifiedRequired());
        assertTrue(restarted.getSignTimestampRequest());
        assertTrue(restarted.getSaveEncryptedToSpecifiedLocation());
        assertFalse(restarted.getSaveDecryptedToSpecifiedLocation());
        SwingUtilities.invokeAndWait(() -> {
            // A window built from the restarted configuration must show the saved history setting
            // at once.
            frame[0] = new SmartSign(restarted);
            assertTrue(find(frame[0], AbstractButton.class, bundle.getString("SmartSign.settings.history")).isSelected());
            // a change made elsewhere shows when the Settings tab is opened again
            restarted.setHistoryLogsSelected(false);
            JTabbedPane tabs = (JTabbedPane) frame[0].getContentPane().getComponent(0);
            // The Settings tab is selected by its title, which is what brings the changed value
            // onto its checkbox.
            tabs.setSelectedIndex(tabs.indexOfTab(bundle.getString("SmartSign.menuSettingsButton.text")));
            assertFalse(find(frame[0], AbstractButton.class, bundle.getString("SmartSign.settings.history")).isSelected());
            frame[0].dispose();
        });
    }

    /** With the Swing look and feel of another theme the Sign tab still paints and shows its buttons. */
    @Test
    void signTabWorksWithCrossPlatformTheme() throws Exception {
        Configuration conf = new Configuration();
        // Set and installed before the window is built, so all its components take the other look
        // and feel.
        conf.setTheme(Configuration.Theme.CROSS_PLATFORM);
        SmartSign.installLookAndFeel(conf.getTheme());
        try {
            SwingUtilities.invokeAndWait(() -> {
                SmartSign frame = new SmartSign(conf);
                frame.setVisible(true);
                SignPanel sign = find(frame, SignPanel.class, null);
                // Paints into an off-screen image of the panel's size; an exception while painting
                // fails the test.
                sign.paint(new BufferedImage(sign.getWidth(), sign.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
                // Each named button must be showing, not merely present in the component tree.
                for (String key : List.of("addFileButton", "addDirectoryButton", "deleteFileButton", "removeAllButton", "green_signButton")) {
                    assertTrue(find(sign, AbstractButton.class, bundle.getString("SignPanel." + key + ".text")).isShowing(), key);
                }
                frame.dispose();
            });
        } finally {
            // The default look and feel is put back in finally so later tests do not inherit the
            // other theme.
            SmartSign.installLookAndFeel(Configuration.Theme.DEFAULT);
        }
    }

    /** Waits for a visible dialog, closes it and returns it. */
    private static Window closeDialog() throws Exception {
        // Polls every 100 ms for any showing JDialog and disposes the first one found; the
        // class-level 60-second timeout ends a wait that never succeeds.
        while (true) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    SwingUtilities.invokeAndWait(w::dispose);
                    return w;
                }
            }
            Thread.sleep(100);
        }
    }

    /**
     * With a null text the first component of the type matches; otherwise the text of an
     * AbstractButton or, for any other type, of the component cast to JTextField is compared.
     * Search is depth-first and returns null when nothing matches.
     */
    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child) && (text == null
                    || text.equals(child instanceof AbstractButton ? ((AbstractButton) child).getText() : ((JTextField) child).getText()))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
