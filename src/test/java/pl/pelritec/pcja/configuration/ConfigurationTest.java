/*
 * Checks that building a Configuration, with no configuration file set and user.home pointed at a
 * temporary directory, creates the user file there with the default theme and exit confirmation
 * switched on. It then turns confirmation off, saves, and reads the file back through Commons
 * Configuration to find the value under lookAndFeel.confirmExit. The finally block restores
 * user.home and the earlier configuration file.
 */
package pl.pelritec.pcja.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.io.FileHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.pelritec.pcja.Config;

class ConfigurationTest {

    /** On a fresh home the user file is made from the default file; a change is saved to it. */
    @Test
    void freshHomeGetsTheDefaultConfiguration(@TempDir Path home) throws Exception {
        String previousHome = System.getProperty("user.home");
        File previousFile = Config.getConfigurationFile();
        // With null set, the test expects the file to appear under user.home with the name
        // ApplicationConfiguration gives.
        Config.setConfigurationFile(null);
        System.setProperty("user.home", home.toString());
        try {
            Configuration conf = new Configuration();
            File file = home.resolve(ApplicationConfiguration.getInstance().getConfigurationFileName()).toFile();
            assertTrue(file.isFile());
            assertEquals(Configuration.Theme.DEFAULT, conf.getTheme());
            assertTrue(conf.getConfirmExit());

            conf.setConfirmExit(false);
            conf.saveSettings();
            // read as a plain XML file
            XMLConfiguration saved = new FileBasedConfigurationBuilder<>(XMLConfiguration.class).configure(new Parameters().xml()).getConfiguration();
            new FileHandler(saved).load(file);
            assertFalse(saved.getBoolean("lookAndFeel.confirmExit"));
        } finally {
            System.setProperty("user.home", previousHome);
            Config.setConfigurationFile(previousFile);
        }
    }
}
