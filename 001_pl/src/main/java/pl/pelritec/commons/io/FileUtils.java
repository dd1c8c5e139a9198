/*
 * Formats byte counts for display using binary units and a Polish number format.
 */
package pl.pelritec.commons.io;

import java.util.Locale;

/** Operacje na plikach. */
public final class FileUtils {

    private static final String[] UNITS = { "KB", "MB", "GB", "TB" };

    private FileUtils() {
    }

    /** Rozmiar do wyświetlenia, np. "512 B", "1,5 KB", "12,0 MB". */
    public static String byteCountToDisplaySize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        double value = size;
        int unit = -1;
        // Example: 1536 becomes 1.5 after one division, with unit 0, giving "1,5 KB"; the loop
        // stops at TB, so larger sizes stay in TB.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // The Polish locale writes the decimal separator as a comma; sizes below 1024, including
        // negative ones, were returned earlier as plain bytes.
        return String.format(new Locale("pl", "PL"), "%.1f %s", value, UNITS[unit]);
    }
}
