package pl.pelritec.procertum.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Kodowanie Base64. Zakodowany tekst jest dzielony na wiersze po 64 znaki (jak w PEM);
 * przy dekodowaniu znaki końca wiersza i spacje są pomijane.
 */
public final class Base64 {

    private static final byte[] LINE_SEPARATOR = { '\n' };

    private Base64() {
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getMimeEncoder(64, LINE_SEPARATOR).encodeToString(data);
    }

    /** Koduje całą zawartość strumienia (strumień nie jest zamykany). */
    public static String encode(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (OutputStream enc = java.util.Base64.getMimeEncoder(64, LINE_SEPARATOR).wrap(out)) {
            IOUtils.copy(in, enc);
        }
        return out.toString(StandardCharsets.US_ASCII);
    }

    public static byte[] decode(String data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }

    /** Dekoduje tekst do strumienia (strumień nie jest zamykany). */
    public static void decode(String data, OutputStream out) throws IOException {
        try (InputStream dec = java.util.Base64.getMimeDecoder().wrap(
                new java.io.ByteArrayInputStream(data.getBytes(StandardCharsets.US_ASCII)))) {
            IOUtils.copy(dec, out);
        }
    }
}
