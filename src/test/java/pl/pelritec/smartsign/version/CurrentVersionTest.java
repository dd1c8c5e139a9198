package pl.pelritec.smartsign.version;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Manifest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.Test;

class CurrentVersionTest {

    /**
     * Run from target/classes (no package version), the version is the build's, not a library's,
     * also with the libraries ahead of the classes on the class path.
     */
    @Test
    void currentVersionIsTheBuildsVersionFromTheClassesFolder() throws Exception {
        URL classes = location(Version.class);
        String built;
        try (InputStream in = Files.newInputStream(Path.of(classes.toURI()).resolve("META-INF/MANIFEST.MF"))) {
            built = new Manifest(in).getMainAttributes().getValue("Implementation-Version");
        }
        URL[] path = {location(StringUtils.class), location(LogManager.class), location(LoggerContext.class), classes};
        try (URLClassLoader app = new URLClassLoader(path, null)) {
            Object current = app.loadClass(Version.class.getName()).getMethod("currentVersion").invoke(null);
            assertEquals(built, current.toString());
        }
    }

    private static URL location(Class<?> c) {
        return c.getProtectionDomain().getCodeSource().getLocation();
    }
}
