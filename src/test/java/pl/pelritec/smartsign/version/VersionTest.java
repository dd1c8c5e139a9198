package pl.pelritec.smartsign.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void comparesVersionPartsAsNumbersAndSnapshotsBeforeReleases() {
        Version built = Version.valueOf("1.10.0-SNAPSHOT (build: 42)");

        assertEquals("1.10.0-SNAPSHOT", built.getVersionString());
        assertTrue(built.isSnapshot());
        assertTrue(built.compareTo(Version.valueOf("1.9.7")) > 0);
        assertTrue(built.compareTo(Version.valueOf("1.10.0")) < 0);
        assertEquals(0, Version.valueOf("2.0.1").compareTo(Version.valueOf("2.0.1.5")));
    }

    @Test
    void rejectsMalformedVersions() {
        assertThrows(IllegalArgumentException.class, () -> Version.valueOf("1.2"));
        assertThrows(IllegalArgumentException.class, () -> Version.valueOf(" "));
    }
}
