package pl.pelritec.pcja.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.MalformedURLException;

import org.junit.jupiter.api.Test;

class TSAAddressTest {

    @Test
    void acceptsHttpAddressesWithAHostOnly() throws MalformedURLException {
        assertEquals("http://127.0.0.1:18080/tsa", TSAAddress.fromString(" http://127.0.0.1:18080/tsa ").getUrl());
        assertThrows(MalformedURLException.class, () -> TSAAddress.fromString("ftp://tsa.example/ts"));
        assertThrows(MalformedURLException.class, () -> TSAAddress.fromString("http:///ts"));
        assertThrows(MalformedURLException.class, () -> TSAAddress.fromString("http://tsa example/ts"));
        assertThrows(MalformedURLException.class, () -> TSAAddress.fromString("tsa.example"));
    }
}
