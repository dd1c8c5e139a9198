package pl.pelritec.swing.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DLLVersionTest {

    @Test
    void comparesPartsNumericallyWithMissingPartsAsZero() {
        assertTrue(new DLLVersion("1.5.12.0").compareTo(new DLLVersion("1.5.9.0")) > 0);
        assertEquals(0, new DLLVersion("2.0").compareTo(new DLLVersion("2.0.0.0")));
        assertEquals("1.0.0.27", new DLLVersion("1.0.0.27").toString());
    }
}
