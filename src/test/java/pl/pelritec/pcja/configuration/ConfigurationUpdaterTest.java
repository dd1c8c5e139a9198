/*
 * Copies an older user configuration resource into a temporary file, points Config at it and
 * builds a Configuration, which the test expects to migrate the file. It checks three settings
 * through the Configuration getters and then restores the previous file. Finally it reads the
 * saved XML directly to check the version, the Windows driver list and the TSA address list.
 */
package pl.pelritec.pcja.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.io.FileHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import pl.pelritec.pcja.Config;
import pl.pelritec.smartsign.version.Version;

class ConfigurationUpdaterTest {

    /** A 9.2.1 user file is migrated on start to the program's version and saved so. */
    @Test
    @Timeout(value = 30, unit = TimeUnit.SECONDS)
    void olderUserFileIsMigratedOnStart(@TempDir Path home) throws Exception {
        File file = home.resolve("conf.xml").toFile();
        // getResourceAsStream resolves the name against this class's package; Files.copy fails if
        // the target exists, which a fresh temporary directory rules out.
        try (InputStream in = getClass().getResourceAsStream("conf-9.2.1.xml")) {
            Files.copy(in, file.toPath());
        }
        File previous = Config.getConfigurationFile();
        Config.setConfigurationFile(file);
        try {
            Configuration conf = new Configuration();
            assertEquals("http://public-qlts.certum.pl", conf.getTimestampTsaAddress());
            assertFalse(conf.getJavaFileChooser());
            assertTrue(conf.isSignJpkAllowed());
        } finally {
            Config.setConfigurationFile(previous);
        }
        // Reading the file after the finally block checks what the constructor wrote to disk, not
        // only what the Configuration object holds.
        XMLConfiguration saved = new FileBasedConfigurationBuilder<>(XMLConfiguration.class).configure(new Parameters().xml()).getConfiguration();
        new FileHandler(saved).load(file);
        assertEquals(Version.currentVersion().toString(), saved.getString("version"));
        assertEquals(List.of("cryptoCertum3PKCS"), saved.getList(String.class, "drivers.windows.name"));
        // assertEquals on lists compares element by element, so both the entries and their order
        // are checked.
        assertEquals(List.of("http://127.0.0.1:18080/tsa", "http://public-qlts.certum.pl"), saved.getList(String.class, "timestamp.TsaAddress"));
    }
}
