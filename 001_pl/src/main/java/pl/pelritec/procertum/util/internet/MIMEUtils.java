package pl.pelritec.procertum.util.internet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pomocnicze operacje na nagłówkach MIME. */
public final class MIMEUtils {

    private static final Pattern FILENAME = Pattern.compile(
            "(?i)(?:^|;)\\s*filename\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^;\\s]+))");

    private MIMEUtils() {
    }

    /**
     * Nazwa pliku z parametru {@code filename} tekstu w postaci nagłówka Content-Disposition
     * (np. {@code attachment; filename="umowa.pdf"}); null, gdy parametru brak.
     */
    public static String getContentDispositionFilename(String contentDisposition) {
        if (contentDisposition == null) {
            return null;
        }
        Matcher m = FILENAME.matcher(contentDisposition);
        if (!m.find()) {
            return null;
        }
        return m.group(1) != null ? m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2);
    }
}
