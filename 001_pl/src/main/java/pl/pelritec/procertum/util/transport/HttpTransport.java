package pl.pelritec.procertum.util.transport;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

/** Proste pobieranie danych przez HTTP (ustawienia proxy biorą się z domyślnego ProxySelector). */
public final class HttpTransport {

    private static final int TIMEOUT_MILLIS = 10000;

    private HttpTransport() {
    }

    /**
     * Pobiera zasób metodą GET.
     *
     * @throws IOException błąd połączenia albo odpowiedź HTTP o kodzie innym niż 2xx
     */
    public static byte[] doGET(URL url) throws IOException {
        URLConnection conn = url.openConnection();
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        try {
            if (conn instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) conn).getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("Serwer " + url + " zwrócił kod HTTP " + code);
                }
            }
            try (InputStream in = conn.getInputStream()) {
                return IOUtils.toByteArray(in);
            }
        } finally {
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).disconnect();
            }
        }
    }
}
