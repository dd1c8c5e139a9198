package pl.pelritec.procertum.util;

import java.math.BigInteger;

/** Zamiana danych binarnych na zapis szesnastkowy i z powrotem. */
public final class HexUtil {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexUtil() {
    }

    /** Zapis szesnastkowy (wielkie litery, bez separatorów); null dla null. */
    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = DIGITS[(data[i] >> 4) & 0x0f];
            out[2 * i + 1] = DIGITS[data[i] & 0x0f];
        }
        return new String(out);
    }

    /**
     * Odczytuje zapis szesnastkowy (wielkość liter i białe znaki nie mają znaczenia).
     *
     * @return bajty albo null, gdy tekst nie jest poprawnym zapisem szesnastkowym
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        String s = hex.replaceAll("\\s", "");
        if (s.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /** Zapis szesnastkowy liczby (małe litery); null dla null. */
    public static String biToHex(BigInteger value) {
        return value == null ? null : value.toString(16);
    }
}
