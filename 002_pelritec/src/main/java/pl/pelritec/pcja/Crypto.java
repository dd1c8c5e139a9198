/*
 * Gives the application one place to pick certificates and obtain private keys from a combined
 * Windows certificate store and PKCS#11 token keystore. Construction first registers the JCA
 * providers once per process through initializeProviders. It then reads PKCS#11 driver names from
 * the configuration singleton and loads the keystore. The selection methods open dialogs that read
 * the chosen certificate once setVisible returns, and they throw OperationCancelled when nothing
 * was chosen. getPrivateKey then obtains a PIN from a dialog, a system property or the reader's
 * PIN pad and fetches the key from the same keystore. destroy logs out of the tokens.
 */
package pl.pelritec.pcja;

import be.cardon.cryptoapi.provider.CryptoAPIProvider;

import iaik.cms.CertificateNotFoundException;
import iaik.cms.SecurityProvider;
import iaik.pkcs.pkcs11.TokenException;
import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import pl.pelritec.pcja.configuration.Configuration;
import pl.pelritec.pcja.exceptions.NoKeyFoundException;
import pl.pelritec.pcja.exceptions.OperationCancelled;
import pl.pelritec.procertum.dialogs.CertificateSelectionDialog;
import pl.pelritec.procertum.dialogs.EnterPinDialog;
import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.procertum.dialogs.MultiCertificateSelectionDialog;
import pl.pelritec.procertum.dialogs.RefreshCertificatesListener;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.pkcs11.UniPkcs11;
import pl.pelritec.procertum.provider.UniSecurityProvider;
import pl.pelritec.procertum.provider.delegate.DelegateProvider;
import pl.pelritec.procertum.security.WindowsAndPkcs11KeyStoreSpi;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.xml.crypto.alg.transform.UniEnvelopedTransformService;
import pl.pelritec.xml.crypto.alg.transform.UniXPathTransformService;

public class Crypto implements RefreshCertificatesListener {
	private static final Logger log = LogManager.getLogger(Crypto.class);
	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
	
	/**
	 * Set only after every provider was inserted, so a failed attempt leaves it false and the next
	 * call tries again.
	 */
	private static boolean providersInitialized = false;
	/**
	 * Built in the constructor; every certificate and key lookup in this class goes through it.
	 */
	private WindowsAndPkcs11KeyStoreSpi store;
	
	private Configuration conf;

	public Crypto() throws ConfigurationException, IOException {
		this(true, true);
	}

	/**
	 * With pkcs11Enabled false, or when the configuration has no driver list, an empty driver
	 * array is passed. A load failure is logged and rethrown as IOException, so no half-built
	 * instance is returned.
	 */
	public Crypto(boolean pkcs11Enabled, boolean capiEnabled) throws IOException, ConfigurationException {
		initializeProviders();
		conf = Configuration.getInstance();
		List<Object> drivers = null;
		if(pkcs11Enabled) {
			drivers = conf.getDriverNames();
			if (drivers == null) {
				drivers = Collections.emptyList();
			}
		} else {
			drivers = Collections.emptyList();
		}
		// toArray(new String[0]) requires every driver name to be a String; any other element type
		// raises ArrayStoreException.
		store = new WindowsAndPkcs11KeyStoreSpi(pkcs11Enabled, capiEnabled, drivers.toArray(new String[0]));
		try {
			store.engineLoad(null, null);
		} catch(Exception e) {
			log.error("B\u0142ad podczas wczytywania listy certyfikat\u00f3w", e);
			throw new IOException(e);
		}
	}

	/**
	 * Positions are 1-based and each insert shifts later providers down. On Windows the sequence
	 * yields: original first provider, CryptoAPI, IAIK, XSec, BouncyCastle, then the remaining
	 * originals. Security.insertProviderAt does nothing for a provider whose name is already
	 * installed. An unsupported OS throws inside the try, so the user sees the error dialog and
	 * the exception is rethrown as RuntimeException.
	 */
	public static void initializeProviders() {
		if (!providersInitialized) {
			// The provider list is logged before and after at debug level so the resulting order
			// can be compared.
			if (log.isDebugEnabled()) {
				log.debug("Lista provider\u00f3w przed:");
				Provider[] providers = Security.getProviders();
				for (int i = 0; i < providers.length; i++) {
					log.debug("[" + i + "] " + providers[i]);
				}
			}
			try {
				if (SystemUtils.IS_OS_WINDOWS) {
					Security.insertProviderAt(new CryptoAPIProvider(), 2);
					Security.insertProviderAt(new IAIK(), 3);
					Security.insertProviderAt(new XSecProvider(), 4);
					Security.insertProviderAt(new BouncyCastleProvider(), 5);
				} else if (SystemUtils.IS_OS_LINUX) {
					Security.insertProviderAt(new IAIK(), 2);
					Security.insertProviderAt(new XSecProvider(), 3);
					Security.insertProviderAt(new BouncyCastleProvider(), 4);
				} else if(SystemUtils.IS_OS_MAC) {
					// Position 1 puts DelegateProvider ahead of every installed provider on macOS.
					Security.insertProviderAt(new DelegateProvider(), 1);
					Security.insertProviderAt(new IAIK(), 2);
					Security.insertProviderAt(new XSecProvider(), 3);
					Security.insertProviderAt(new BouncyCastleProvider(), 4);
					UniPkcs11.setProviderPosition(-1);
				} else {
					throw new RuntimeException("Nieobs\u0142ugiwany system operacyjny: " + SystemUtils.OS_NAME);
				}
				// Installed after the JCA providers, so the CMS security provider is in place
				// before the flag marks initialization as done.
				SecurityProvider.setSecurityProvider(new UniSecurityProvider());
				providersInitialized = true;
			} catch (Exception ex) {
				log.error("B\u0142\u0105d podczas inicjacji dostawc\u00f3w us\u0142ug kryptograficznych", ex);
				Dialogs.getInstance().showErrorDialog(
						bundle.getString("Crypto.initializeProviders.initializationError"), ex);
				throw new RuntimeException(ex);
			}
			if (log.isDebugEnabled()) {
				log.debug("Lista provider\u00f3w po:");
				Provider[] providers = Security.getProviders();
				for (int i = 0; i < providers.length; i++) {
					log.debug("[" + i + "] " + providers[i]);
				}
			}
			// These lines are reached only when the try succeeded, because a failure rethrows, so
			// the transform services are installed once per successful initialization.
			UniXPathTransformService.install();
			UniEnvelopedTransformService.install();
		}
	}
	
	/**
	 * Always throws, either the IOException itself or the exception wrapped in one. Code after a
	 * call to it is never reached.
	 */
	private void throwIOException(Exception e) throws IOException {
		if(e instanceof IOException) {
			throw (IOException) e;
		} else {
			throw new IOException(e);
		}
	}

	/**
	 * No qualified-only filter button and no purpose filtering.
	 */
	public CertificateEntry getClideCertificate() throws OperationCancelled, IOException, CertificateException {
		return getCertificate(bundle.getString("Crypto.getClideCertificate.title"), false, false);
	}

	/**
	 * Shows the qualified filter and filters by signing purpose. The filter's initial state is the
	 * choice remembered in the configuration, or on when there is no configuration.
	 */
	public CertificateEntry getSignCertificate() throws OperationCancelled, IOException, CertificateException {
		if(conf != null) {
			return getCertificate(bundle.getString("Crypto.getSignCertificate.title"), true , conf.isShowQualifiedWhenSigningSelected(), true, false);
		}
		return getCertificate(bundle.getString("Crypto.getSignCertificate.title"), true , true, true, false);
	}

	/**
	 * A null selection means the dialog was closed without a choice and becomes
	 * OperationCancelled; an empty non-null selection is returned as an empty list. The
	 * configuration is read directly here.
	 */
	public List<CertificateEntry> getEncryptCertificates() throws OperationCancelled {
		boolean useLdap = Config .isEncryptUsingLdapServerEnabled() && conf.isEncryptUsingLdapServer();

		MultiCertificateSelectionDialog dialog = new MultiCertificateSelectionDialog(

				Dialogs.getInstance().getGlobalParent(), true, this);

		dialog.setTitle(bundle.getString("Crypto.getEncryptCertificates.title"));

		// The LDAP tab and its server settings appear only when both the Config flag and the
		// configuration setting are true.
		dialog.setLDAPCertificateTabVisible(useLdap);

		if (useLdap) {

			dialog.addLDAPConfiguration(conf.getEncryptionLDAPServerConfiguration());

		}

		dialog.setFilterCertificatesByEncryptPurpose(true);

		dialog.setLocationRelativeTo(dialog.getParent());

		dialog.setVisible(true);

		Collection<CertificateEntry> certificates = dialog.getSelectedCertificates();

		if (certificates != null) {

			return new ArrayList<CertificateEntry>(certificates);

		} else {

			throw new OperationCancelled();

		}
	}

	public CertificateEntry getCertificate(boolean showOnlyQualifiedVisible, boolean showOnlyQualifiedSelected)
			throws OperationCancelled, IOException, CertificateException {
		return getCertificate(null, showOnlyQualifiedVisible, showOnlyQualifiedSelected);
	}

	public CertificateEntry getCertificate(String dialogTitle, boolean showOnlyQualifiedVisible,
			boolean showOnlyQualifiedSelected) throws OperationCancelled, IOException, CertificateException {
		return getCertificate(dialogTitle, showOnlyQualifiedVisible, showOnlyQualifiedSelected, false, false);
	}

	/**
	 * Uses the keystore's current contents without reloading; getCertificates reloads them. A
	 * TokenException is turned into IOException through throwIOException.
	 */
	public CertificateEntry getCertificate(String dialogTitle, boolean showOnlyQualifiedVisible,
			boolean showOnlyQualifiedSelected, boolean filterCertificatesBySignPurposes,
			boolean filterCertificatesByEncryptPurposes) throws OperationCancelled, IOException, CertificateException {
		// Initialised to null only so the compiler accepts it after the catch; throwIOException
		// always throws, so a null is never passed on.
		Collection<CertificateEntry> certificates = null;
		try {
			certificates = store.getCertificates();
		} catch(TokenException e) {
			throwIOException(e);
		}
		CertificateSelectionDialog dialog = new CertificateSelectionDialog(Dialogs.getInstance().getGlobalParent(),
				true, certificates, this);
		if (StringUtils.isNotBlank(dialogTitle)) {
			dialog.setTitle(dialogTitle);
		}
		JFCUtils.centerOnParent(Dialogs.getInstance().getGlobalParent(), dialog);
		dialog.setFilterCertificatesByEncryptPurpose(filterCertificatesByEncryptPurposes);
		dialog.setFilterCertificatesBySignPurpose(filterCertificatesBySignPurposes);
		dialog.setFilterQualifiedCertificatesSelected(showOnlyQualifiedSelected);
		dialog.setShowFilterQualifiedCertificatesButton(showOnlyQualifiedVisible);
		dialog.setLocationRelativeTo(Dialogs.getInstance().getGlobalParent());
		dialog.setVisible(true);
		CertificateEntry entry = dialog.getCertificateEntry();
		// The user's last filter state is saved before the cancel check, so toggling the qualified
		// filter is remembered even when the dialog is cancelled.
		if(conf != null && showOnlyQualifiedVisible) {
			conf.setShowQualifiedWhenSigningSelected(dialog.isFilterQualifiedCertificatesSelected());
		}
		if (entry == null) {
			throw new OperationCancelled();
		} else {
			return entry;
		}
	}

	/**
	 * A PIN is needed only for token entries (non-null token info); other entries reach the
	 * keystore with a null PIN. Example: a token reader with a PIN pad and PIN-pad readers not
	 * disabled gives pin null, and PIN entry happens on the reader. The same reader with PIN pads
	 * disabled forces the PIN dialog.
	 */
	public PrivateKey getPrivateKey(CertificateEntry certificateEntry) throws CertificateException, PKIException,
			OperationCancelled, Exception {
		if(certificateEntry == null) {
			throw new NullPointerException("certificateEntry is null");
		}
		char[] pin = null;
		if (certificateEntry.getTokenInfo() != null) {
			boolean pinpad = certificateEntry.getTokenInfo().isProtectedAuthenticationPath();
			boolean usePinPad = !conf.isDisableCardReadersWithPINPAD();
			log.info("PINPAD ustawiony na: " + usePinPad);
			if(!usePinPad) {
				// A JVM-wide property that is set here but never cleared, so it stays false for
				// later calls in the same process.
				System.setProperty("pl.pelritec.procertum.pkcs11.usePinPad", "false");
			}
			if(pinpad && !usePinPad) {
				pinpad = false;
			}

			if (!pinpad) {
				// When the secret.defaultPIN system property is set, its value is used as the PIN
				// and no dialog is shown.
				String defaultPin = System.getProperty("secret.defaultPIN", null);
				if (defaultPin == null) {
					EnterPinDialog dialog = new EnterPinDialog(Dialogs.getInstance().getGlobalParent(),
							certificateEntry.getCertificate(), certificateEntry.getTokenInfo());
					JFCUtils.centerOnParent(Dialogs.getInstance().getGlobalParent(), dialog);
					dialog.setLocationRelativeTo(Dialogs.getInstance().getGlobalParent());
					dialog.setVisible(true);
					pin = dialog.getPin();
					if (pin == null) {
						throw new OperationCancelled();
					}
				} else {
					pin = defaultPin.toCharArray();
				}
			} else {
				pin = null; // Jeżeli karta pracuje w trybie pinpad'u
			}
		}
		// A null key is reported as NoKeyFoundException, naming the certificate's subject and
		// serial number. Token entries get an extra sentence asking whether the card is in the
		// reader.
		PrivateKey privateKey = store.getPrivateKey(certificateEntry, pin);
		if (privateKey == null) {
			String message = String.format(bundle.getString("Crypto.getPrivateKey.noKeyForThisCertificate"),
					CertificateInfoUtil.getSubjectAndSerialNumberString(certificateEntry.getCertificate()));
			if(certificateEntry.getTokenInfo() != null) {
				message += " " + bundle.getString("Crypto.getPrivateKey.noCardInDeviceQuestion"); 
			}
			throw new NoKeyFoundException(message);
		}
		return privateKey;
	}

	/**
	 * These switches pass straight through to the keystore and change which sources its later
	 * lookups and loads use.
	 */
	public void setWindowsCertificateStoreEnabled(boolean enabled) {
		store.setCapiEnabled(enabled);
	}

	public boolean isWindowsCertificateStoreEnabled() {
		return store.isCapiEnabled();
	}

	public void setPkcs11CertificateStoreEnabled(boolean enabled) {
		store.setPkcs11Enabled(enabled);
	}

	public boolean isPkcs11CertificateStoreEnabled() {
		return store.isPkcs11Enabled();
	}
	
	/**
	 * Logs the keystore out of its tokens; finalize also calls it when the garbage collector
	 * finalizes this object.
	 */
	public void destroy() {
		store.logout();
	}

	@Override
	protected void finalize() throws Throwable {
		destroy();
	}
	
	/**
	 * Wyszukuje w magazynach {@link CertificateEntry} odpowiadający podanemu certyfikatowi.
	 * 
	 * @param cert certyfikat
	 * @return {@link CertificateEntry} lub null, jeśli nie znaleziono
	 * @throws IOException
	 * @throws CertificateException
	 * @throws CertificateNotFoundException
	 */
	public CertificateEntry getCertificateEntryForCertificate(X509Certificate cert) throws IOException, CertificateException, CertificateNotFoundException {
		// Matching uses X509Certificate.equals against the current keystore contents without
		// reloading. A null certificate returns null without logging, and a certificate that is
		// not found is logged before returning null.
		try {
			if (cert != null) {
				Collection<CertificateEntry> entries = store.getCertificates();
				for (CertificateEntry entry : entries) {
					if (entry.getCertificate().equals(cert)) {
						return entry;
					}
				}
				log.error("Nie znaleziono certyfikatu wystawionego dla \"" + 
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "\" w \u017cadnym z magazyn\u00f3w");
			}
		} catch (TokenException ex) {
			throwIOException(ex);
		}
		return null;
	}
	
	/**
	 * Reloads the keystore first, so tokens inserted since construction are listed. Token and
	 * algorithm errors are logged and give an empty list, while IOException and
	 * CertificateException propagate.
	 */
	public Collection<CertificateEntry> getCertificates() throws IOException, CertificateException {
		try {
			store.engineLoad(null, null);
			return store.getCertificates();
		} catch (TokenException ex) {
			log.error("", ex);
		} catch (NoSuchAlgorithmException ex) {
			log.error("", ex);
		} 
		return Collections.emptyList();
	}

	/**
	 * Manual check: registers CryptoAPI before construction, turns off the Windows store, then
	 * asks for a signing certificate and prints its private key.
	 */
	public static void main(String... args) {
		try {
			Security.insertProviderAt(new CryptoAPIProvider(), 2);
			Crypto crypto = new Crypto();
			System.out.println(crypto.isWindowsCertificateStoreEnabled());
			crypto.setWindowsCertificateStoreEnabled(false);
			System.out.println(crypto.getPrivateKey(crypto.getSignCertificate()));
			System.out.println(crypto.isWindowsCertificateStoreEnabled());
		} catch (Exception ex) {
			log.error("", ex);
		}
	}

	/**
	 * Overwrites each character with '*' in place; a null or empty array is left as is.
	 */
	protected void clearPassword(char[] password) {
		if (password != null && password.length != 0) {
			for (int i = 0; i < password.length; i++) {
				password[i] = '*';
			}
		}
	}
}
