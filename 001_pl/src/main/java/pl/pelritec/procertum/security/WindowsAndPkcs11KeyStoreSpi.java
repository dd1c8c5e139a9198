package pl.pelritec.procertum.security;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.pkcs11.UniPkcs11;

/**
 * Magazyn kluczy łączący tokeny PKCS#11 (karty, przez podane sterowniki) z magazynem certyfikatów
 * systemu Windows (CryptoAPI, tylko w systemie Windows). Magazyn służy tylko do odczytu:
 * certyfikaty z tokenów są czytane bez logowania, a klucz prywatny jest pobierany po zalogowaniu
 * podanym kodem PIN.
 */
public class WindowsAndPkcs11KeyStoreSpi extends KeyStoreSpi {
	private static final Logger log = LogManager.getLogger(WindowsAndPkcs11KeyStoreSpi.class);

	/** Nazwa dostawcy CryptoAPI (mostek do magazynu Windows). */
	private static final String CAPI_PROVIDER = "MicrosoftCryptoAPIBridge";

	/** Magazyn Windows dostawcy JDK, gdy mostek nie ma magazynu kluczy. */
	private static final String MSCAPI_KEY_STORE = "Windows-MY";

	private boolean pkcs11Enabled;
	private boolean capiEnabled;
	private final String[] drivers;

	/** Wczytane moduły PKCS#11 według nazwy sterownika. */
	private final Map<String, Module> modules = new LinkedHashMap<String, Module>();

	/** Magazyn Windows albo null. */
	private KeyStore capiStore;

	/** Wpisy według aliasu, z ostatniego odczytu. */
	private Map<String, Source> sources = new LinkedHashMap<String, Source>();

	/** Dostawcy tokenów, na których logowano się przez ten magazyn. */
	private final Set<IAIKPkcs11> usedProviders = new LinkedHashSet<IAIKPkcs11>();

	/** Skąd pochodzi certyfikat: gniazdo modułu PKCS#11 albo alias magazynu Windows. */
	private static final class Source {
		final CertificateEntry entry;
		final String driver;
		final Slot slot;
		final String capiAlias;

		Source(CertificateEntry entry, String driver, Slot slot, String capiAlias) {
			this.entry = entry;
			this.driver = driver;
			this.slot = slot;
			this.capiAlias = capiAlias;
		}
	}

	/**
	 * @param pkcs11Enabled czy czytać tokeny PKCS#11
	 * @param capiEnabled czy czytać magazyn Windows (używany tylko w systemie Windows)
	 * @param pkcs11DriverNames sterowniki PKCS#11 (ścieżki lub nazwy bibliotek)
	 */
	public WindowsAndPkcs11KeyStoreSpi(boolean pkcs11Enabled, boolean capiEnabled, String[] pkcs11DriverNames) {
		this.pkcs11Enabled = pkcs11Enabled;
		this.capiEnabled = capiEnabled;
		this.drivers = pkcs11DriverNames == null ? new String[0] : pkcs11DriverNames.clone();
	}

	/**
	 * Wczytuje magazyn Windows i odczytuje listę certyfikatów. Strumień i hasło nie są używane.
	 */
	@Override
	public void engineLoad(InputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		capiStore = null;
		if (capiEnabled && SystemUtils.IS_OS_WINDOWS) {
			try {
				capiStore = openCapiStore();
				capiStore.load(null, null);
			} catch (KeyStoreException e) {
				log.error("B\u0142\u0105d podczas otwierania magazynu certyfikat\u00f3w Windows", e);
				capiStore = null;
			}
		}
		try {
			getCertificates();
		} catch (TokenException e) {
			throw new IOException(e);
		}
	}

	/** Magazyn kluczy mostka CryptoAPI, a gdy go nie ma: magazyn Windows dostawcy JDK. */
	private static KeyStore openCapiStore() throws KeyStoreException {
		Provider bridge = Security.getProvider(CAPI_PROVIDER);
		if (bridge != null) {
			for (Provider.Service service : bridge.getServices()) {
				if (service.getType().equals("KeyStore")) {
					return KeyStore.getInstance(service.getAlgorithm(), bridge);
				}
			}
		}
		return KeyStore.getInstance(MSCAPI_KEY_STORE);
	}

	/**
	 * Odczytuje certyfikaty z tokenów obecnych w czytnikach i z magazynu Windows (tylko te z kluczem
	 * prywatnym).
	 */
	public synchronized Collection<CertificateEntry> getCertificates() throws TokenException {
		Map<String, Source> read = new LinkedHashMap<String, Source>();
		if (pkcs11Enabled) {
			loadModules();
			for (Map.Entry<String, Module> module : modules.entrySet()) {
				for (Slot slot : module.getValue().getSlotList(true)) {
					TokenInfo info;
					try {
						info = slot.getToken().getTokenInfo();
					} catch (PKCS11Exception e) {
						if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_PRESENT) {
							continue;
						}
						throw e;
					}
					if (!info.isTokenInitialized()) {
						continue;
					}
					try {
						for (X509Certificate cert : UniPkcs11.readCertificates(slot.getToken())) {
							read.put(info.getLabel().trim() + ":" + cert.getSerialNumber().toString(16),
								new Source(new CertificateEntry(cert, info), module.getKey(), slot, null));
						}
					} catch (CertificateException e) {
						log.error("B\u0142\u0119dny certyfikat na tokenie " + info.getLabel().trim(), e);
					}
				}
			}
		}
		if (capiEnabled && capiStore != null) {
			try {
				for (String alias : Collections.list(capiStore.aliases())) {
					Certificate cert = capiStore.getCertificate(alias);
					if (cert instanceof X509Certificate && capiStore.isKeyEntry(alias)) {
						read.put("capi:" + alias,
							new Source(new CertificateEntry((X509Certificate) cert, null), null, null, alias));
					}
				}
			} catch (KeyStoreException e) {
				log.error("B\u0142\u0105d podczas odczytu magazynu certyfikat\u00f3w Windows", e);
			}
		}
		sources = read;
		List<CertificateEntry> entries = new ArrayList<CertificateEntry>();
		for (Source source : read.values()) {
			entries.add(source.entry);
		}
		return entries;
	}

	/**
	 * Klucz prywatny certyfikatu z ostatnio odczytanej listy. Dla tokenu loguje się podanym kodem PIN
	 * (null: czytnik z klawiaturą); kod PIN odrzucony przez token daje
	 * IAIKPkcs11AuthenticationException. Zwraca null, gdy certyfikatu nie ma na liście albo nie ma
	 * do niego klucza.
	 */
	public synchronized PrivateKey getPrivateKey(CertificateEntry entry, char[] pin)
			throws GeneralSecurityException, IOException {
		Source source = find(entry.getCertificate());
		if (source == null) {
			return null;
		}
		if (source.capiAlias != null) {
			return (PrivateKey) capiStore.getKey(source.capiAlias, pin);
		}
		IAIKPkcs11 provider = UniPkcs11.getProvider(source.driver, source.slot);
		KeyStore token = KeyStore.getInstance("PKCS11", provider);
		token.load(null, pin);
		usedProviders.add(provider);
		for (String alias : Collections.list(token.aliases())) {
			if (token.isKeyEntry(alias) && entry.getCertificate().equals(token.getCertificate(alias))) {
				return (PrivateKey) token.getKey(alias, pin);
			}
		}
		return null;
	}

	/** Wczytuje sterowniki jeszcze nie wczytane; sterownik, którego nie da się wczytać, jest pomijany. */
	private void loadModules() {
		for (String driver : drivers) {
			if (!modules.containsKey(driver)) {
				try {
					modules.put(driver, UniPkcs11.getModule(driver));
				} catch (IOException | TokenException e) {
					log.debug("Nie wczytano sterownika PKCS#11 " + driver + ": " + e);
				}
			}
		}
	}

	private Source find(X509Certificate cert) {
		for (Source source : sources.values()) {
			if (source.entry.getCertificate().equals(cert)) {
				return source;
			}
		}
		return null;
	}

	public boolean isCapiEnabled() {
		return capiEnabled;
	}

	public void setCapiEnabled(boolean capiEnabled) {
		this.capiEnabled = capiEnabled;
	}

	public boolean isPkcs11Enabled() {
		return pkcs11Enabled;
	}

	public void setPkcs11Enabled(boolean pkcs11Enabled) {
		this.pkcs11Enabled = pkcs11Enabled;
	}

	/** Wylogowuje z tokenów, na których logowano się przez ten magazyn. */
	public synchronized void logout() {
		for (IAIKPkcs11 provider : usedProviders) {
			try {
				provider.getTokenManager().logout(null);
			} catch (TokenException e) {
				log.error("B\u0142\u0105d podczas wylogowania z tokenu " + provider.getName(), e);
			}
		}
		usedProviders.clear();
	}

	@Override
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		Source source = sources.get(alias);
		if (source == null) {
			return null;
		}
		try {
			return getPrivateKey(source.entry, password);
		} catch (NoSuchAlgorithmException | UnrecoverableKeyException e) {
			throw e;
		} catch (GeneralSecurityException | IOException e) {
			UnrecoverableKeyException uke = new UnrecoverableKeyException(e.getMessage());
			uke.initCause(e);
			throw uke;
		}
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		Source source = sources.get(alias);
		return source == null ? null : new Certificate[] { source.entry.getCertificate() };
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		Source source = sources.get(alias);
		return source == null ? null : source.entry.getCertificate();
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		return null;
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("Magazyn tylko do odczytu");
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("Magazyn tylko do odczytu");
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		throw new KeyStoreException("Magazyn tylko do odczytu");
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		throw new KeyStoreException("Magazyn tylko do odczytu");
	}

	@Override
	public Enumeration<String> engineAliases() {
		return Collections.enumeration(new ArrayList<String>(sources.keySet()));
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return sources.containsKey(alias);
	}

	@Override
	public int engineSize() {
		return sources.size();
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		return sources.containsKey(alias);
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return false;
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		for (Map.Entry<String, Source> source : sources.entrySet()) {
			if (source.getValue().entry.getCertificate().equals(cert)) {
				return source.getKey();
			}
		}
		return null;
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) throws IOException {
		throw new IOException("Magazyn tylko do odczytu");
	}
}
