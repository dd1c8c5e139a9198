package pl.pelritec.pcja.gui;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Adres serwera znaczników czasu (TSA): poprawny adres URL http lub https z nazwą hosta.
 * Tekstem pozycji na liście jest sam adres.
 */
public class TSAAddress {
	private final String url;

	private TSAAddress(String url) {
		this.url = url;
	}

	/**
	 * Tworzy adres z tekstu podanego przez użytkownika (bez białych znaków na brzegach).
	 *
	 * @throws MalformedURLException gdy tekst nie jest adresem http(s) z nazwą hosta
	 */
	public static TSAAddress fromString(String text) throws MalformedURLException {
		if (text == null) {
			throw new MalformedURLException("no address");
		}
		String trimmed = text.trim();
		URI uri;
		try {
			uri = new URI(trimmed);
		} catch (URISyntaxException e) {
			throw new MalformedURLException(e.getMessage());
		}
		String scheme = uri.getScheme();
		if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
			throw new MalformedURLException("unsupported protocol: " + scheme);
		}
		if (uri.getHost() == null) {
			throw new MalformedURLException("no host: " + trimmed);
		}
		return new TSAAddress(trimmed);
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String toString() {
		return url;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TSAAddress && url.equals(((TSAAddress) obj).url);
	}

	@Override
	public int hashCode() {
		return url.hashCode();
	}
}
