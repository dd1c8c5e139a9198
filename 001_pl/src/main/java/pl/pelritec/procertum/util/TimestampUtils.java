package pl.pelritec.procertum.util;

/** Stałe dotyczące plików znaczników czasu. */
public final class TimestampUtils {

    /** Rozszerzenia plików znaczników czasu; pierwsze jest nadawane nowym plikom. */
    public static final String[] TIMESTAMP_FILE_EXTS = { "tsr", "tst", "tsd" };

    private TimestampUtils() {
    }
}
