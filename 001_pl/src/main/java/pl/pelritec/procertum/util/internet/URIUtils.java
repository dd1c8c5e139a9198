package pl.pelritec.procertum.util.internet;

import java.net.URI;

/** Pomocnicze operacje na adresach URI. */
public final class URIUtils {

    private URIUtils() {
    }

    /** Ostatni człon (zdekodowanej) ścieżki URI, np. "plik.pdf" dla file:/tmp/plik.pdf. */
    public static String getFileName(URI uri) {
        String path = uri.getPath() != null ? uri.getPath() : uri.getSchemeSpecificPart();
        if (path == null) {
            return "";
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
