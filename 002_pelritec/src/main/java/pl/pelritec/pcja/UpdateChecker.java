package pl.pelritec.pcja;

import iaik.security.provider.IAIK;

import java.awt.Component;
import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Provider;
import java.security.Security;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.JOptionPane;

import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.builder.BasicConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import pl.pelritec.smartsign.version.Version;

/**
 * Checks a remote XML file for a newer version and shows the related dialogs. State is static and
 * shared by all callers.
 */
public class UpdateChecker {
	private static final Logger log = LogManager.getLogger(UpdateChecker.class);
	/**
	 * Last remote version parsed by checkUpdates.
	 */
	private static Version remoteVersion = null;

	/**
	 * Call only after a successful checkUpdates; before that remoteVersion is null.
	 */
	public static String getLatestVersion() {
	    return remoteVersion.toString();
    }

	/**
	 * Sprawdza dostępność nowej wersji aplikacji
	 * 
	 * @param latestVersionFileServerURL Adres serwera z plikiem, w którym zapisane są numery aktualnej wersji aplikacji
	 * @param currentVersionString Numer aktualnej wersji aplikacji wczytany w formacie tekstowym
	 * @return Adres do pliku z aplikacją, jeśli dostępna jest nowsza wersja niż aktualnie używana lub null
	 * @throws ConfigurationException Jeśli format odebranej wersji jest nieprawidłowy
	 * @throws MalformedURLException Jeśli adres serwera z plikiem jest nieprawidłowy
	 * @throws IOException Jeśli wystąpił błąd podczas otwierania strumienia
	 */
	public static URL checkUpdates(URL latestVersionFileServerURL, String currentVersionString) throws ConfigurationException, MalformedURLException, IOException {
		return checkUpdates(latestVersionFileServerURL, new Version(currentVersionString));
	}

	/**
	 * Sprawdza dostępność nowej wersji aplikacji
	 * 
	 * @param latestVersionFileServerURL Adres serwera z plikiem, w którym zapisany jest numer najnowszej wersji aplikacji
	 * @param currentVersion Numer aktualnej wersji aplikacji
	 * @return Adres do pliku z aplikacją, jeśli dostępna jest nowsza niż aktualnie używana wersja lub null
	 * @throws ConfigurationException Jeśli format odebranej wersji jest nieprawidłowy
	 * @throws MalformedURLException Jeśli adres serwera z plikiem jest nieprawidłowy
	 * @throws IOException Jeśli wystąpił błąd podczas otwierania strumienia binarnego
	 */
	public static URL checkUpdates(URL latestVersionFileServerURL, Version currentVersion) throws ConfigurationException, MalformedURLException, IOException {
		URL newAppVersionLocation = null;
		if (latestVersionFileServerURL != null && currentVersion != null) {
			// While IAIK and BC are removed, the connection and any TLS handshake can only use the
			// remaining providers. The finally block puts them back on every path.
			Security.removeProvider("IAIK");
			Security.removeProvider("BC");

			HttpURLConnection httpConnection = null;
			InputStream in = null;
			try {
				httpConnection = (HttpURLConnection) latestVersionFileServerURL.openConnection();
				httpConnection.setInstanceFollowRedirects(true);
				// This static switch applies to every HttpURLConnection created afterwards in the
				// JVM, not just this one.
				HttpURLConnection.setFollowRedirects(true);
				in = httpConnection.getInputStream();
				
				// Redirects are not followed across protocols, e.g. http to https, so a 302 can
				// still arrive here. The file is then read from the Location header.
				if (httpConnection != null && (httpConnection.getResponseCode() == 302)) {
					log.debug("Wykryto przekierowanie do innej lokalizacji");
					URL url = getRedirectLocationFromHeaders(httpConnection.getHeaderFields());
					if (url == null) throw new IOException("Plik z informacją o aktualnej wersją aplikacji został przeniesiony w inną lokalizację, której nie udało się odczytać z odpowiedzi");
					log.debug("Nowa lokalizacja: {}", url);
					in.close();
					in = url.openStream();
				}
	
				XMLConfiguration conf = new BasicConfigurationBuilder<XMLConfiguration>(XMLConfiguration.class).configure(new Parameters().xml()).getConfiguration();
				final FileHandler fh = new FileHandler(conf);
				fh.load(in);
	
				remoteVersion = new Version(conf.getString("configuration.latest.version"));
				
				log.debug("Numer lokalnej wersji aplikacji: "+currentVersion.toString());
				log.debug("Numer najnowszej dostępnej wersji aplikacji: "+remoteVersion.toString());
	
				// Only a strictly newer remote version yields a download address; an equal or
				// older one leaves the result null.
				if (currentVersion.compareTo(remoteVersion) < 0) {
					newAppVersionLocation = new URL(conf.getString("configuration.latest.location"));
					log.debug("Adres do pobrania najnowszej dostępnej wersji aplikacji: "+conf.getString("configuration.latest.location"));
				}
			} catch (Exception e) {
				log.error("Connection error", e);
				// Rethrowing the caught Exception compiles because only the declared checked
				// exceptions and unchecked ones can leave the try.
				throw e;
			} finally {
				if (in != null) try { in.close(); } catch (IOException ex) { log.debug("Błąd podczas zamykania strumienia", ex); }
				if (httpConnection != null) httpConnection.disconnect();
		        // Reinserted at positions 3 and 5 on every path, even if they were not installed
		        // before the call.
		        Security.insertProviderAt(new IAIK(), 3);
		        Security.insertProviderAt(new BouncyCastleProvider(), 5);
			}
		}
		else throw new IllegalArgumentException("Parametry metody checkUpdates nie mogą być null");

		return newAppVersionLocation;
	}
	
	/**
	 * Takes only the first Location value and returns null when there is none. A relative location
	 * has no protocol and throws MalformedURLException.
	 */
	private static URL getRedirectLocationFromHeaders(Map<String, List<String>> headerFields) throws MalformedURLException {
		List<String> locationList = headerFields.get("Location");
		if(locationList != null && locationList.size() > 0) {
			String redirectLocation = locationList.get(0);
			return new URL(redirectLocation);
		}
		return null;
	}
	
	/**
	 * Tworzy okno dialogowe z przekazaną informacją o dostępności nowszej wersji aplikacji oraz adresem do jej pobrania
	 * 
	 * @param parent Komponent "rodzic" dla okna
	 * @param title Nagłówek okna
	 * @param message Treść przekazywanej informacji
	 * @param address Adres do pobrania nowej wersji aplikacji
	 */
	public static void showUpdateAvailableOnInformation(Component parent, String title, String message, URL address) {
		// Only parent may be null. Yes opens the address in the system browser where Desktop is
		// supported; failures are only logged.
		if (title != null && message != null && address != null) {
			int ans = JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
			if (ans == JOptionPane.YES_OPTION) {
				try {
					if (Desktop.isDesktopSupported()) {
						Desktop.getDesktop().browse(address.toURI());
					}
				} catch (Exception ex) {
					log.error("Błąd podczas próby otworzenia domyślnej przeglądarki systemowej pod wskazanym adresem",ex);
				}
			}
		} else throw new IllegalArgumentException("Tylko parametr parent może być null");
	}
	
	/**
	 * Tworzy okno dialogowe z przekazaną informacją
	 * 
	 * @param parent Komponent "rodzic" dla okna
	 * @param title Nagłówek okna
	 * @param message Treść przekazywanej informacji
	 */
	public static void showInformation(Component parent, String title, String message) {
		JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Manual check that an HTTPS connection opens while IAIK and BC are removed; both providers
	 * are restored afterwards.
	 */
	public static void main(String[] args) throws IOException{
		Crypto.initializeProviders();
		Provider[] providers = Security.getProviders();
		for(Provider provider : providers) {
			System.out.println(provider.getName());
		}
		Security.removeProvider("IAIK");
		Security.removeProvider("BC");
		URL url = new URL("https://updates.example/pl/software_version/pcss_windows.xml");
		
		HttpsURLConnection  httpsURLConnection = (HttpsURLConnection) url.openConnection();
		httpsURLConnection.getInputStream();
        Security.insertProviderAt(new IAIK(), 3);
        Security.insertProviderAt(new BouncyCastleProvider(), 5);
        for(Provider provider : providers) {
			System.out.println(provider.getName());
		}
	}
}
