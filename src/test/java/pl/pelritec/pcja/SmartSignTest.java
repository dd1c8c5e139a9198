package pl.pelritec.pcja;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.pelritec.pcja.configuration.Configuration;
import pl.pelritec.swing.Dialogs;

/** The main window under Xvfb. */
class SmartSignTest {

    /** With the default switches the window holds the sign and verify tabs and the fixed ones, and parents every dialog. */
    @Test
    void mainWindowShowsItsTabs(@TempDir Path home) throws Exception {
        File previous = Config.getConfigurationFile();
        Config.setConfigurationFile(home.resolve("conf.xml").toFile());
        // closing the window must not end the test JVM (the close event comes after the test, so it stays off)
        Config.setSystemExitAfterCloseEnabled(false);
        // the About tab reads the program's version from the first manifest on the class path,
        // which under surefire is the test runner's
        Config.setAboutEnabled(false);
        try {
            Configuration conf = Configuration.getInstance();
            SmartSign.installLookAndFeel(conf.getTheme());
            SmartSign[] frame = new SmartSign[1];
            List<String> titles = new ArrayList<>();
            SwingUtilities.invokeAndWait(() -> {
                frame[0] = new SmartSign(conf);
                frame[0].setVisible(true);
                JTabbedPane tabs = (JTabbedPane) frame[0].getContentPane().getComponent(0);
                for (int i = 0; i < tabs.getTabCount(); i++) {
                    titles.add(tabs.getTitleAt(i));
                }
            });
            assertEquals(List.of("Podpisz", "Weryfikuj", "Karty", "Historia", "Ustawienia", "Pomoc"), titles);
            assertSame(frame[0], Dialogs.getInstance().getGlobalParent());
            SwingUtilities.invokeAndWait(frame[0]::dispose);
        } finally {
            Config.setConfigurationFile(previous);
            Config.setAboutEnabled(true);
        }
    }
}
