/*
 * Holds process-wide application settings in static fields, with a static getter and setter for
 * each of them except the PDF-signing flag. The window title comes from a resource bundle and the
 * splash image from a resource, both resolved when the class is first touched. Other classes read
 * the flags to decide which operations to offer: Crypto checks the LDAP-encryption flag, and
 * SmartSign2 checks the exit-after-close flag. Nothing here is synchronized or persisted, so
 * values must be set before the code that reads them runs, and they last only until the process
 * ends.
 */
package pl.pelritec.pcja;

import java.awt.Image;
import java.io.File;
import java.util.ResourceBundle;

import pl.pelritec.plaf.AlphaImageIcon;
import pl.pelritec.procertum.dialogs.JFCUtils;

public class Config {

	/**
	 * Must stay above appTitle because static initializers run in textual order and appTitle reads
	 * it. A missing bundle or key throws MissingResourceException during class initialization,
	 * after which every use of Config fails.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
	
	/**
	 * Tytuł wyświetlany na ekranie
	 */
	private static String appTitle = bundle.getString("SecureSign.title");
	
	/**
	 * Defaults to showing the splash screen; setSplashVisible(false) turns it off.
	 */
	private static boolean splashVisible = true;
	
	/**
	 * Operation flags start with only verification and signing on; encryption, decryption,
	 * combined sign-and-encrypt and timestamping start off.
	 */
	private static boolean encryptEnabled = false;
	private static boolean decryptEnabled = false;
	private static boolean verifyEnabled = true;
	private static boolean signEnabled = true;
	private static boolean signWithEncryptionEnabled = false;
	private static boolean timestampEnabled=false;
	
	/**
	 * Help and about start on, certificate renewal starts off.
	 */
	private static boolean helpEnabled = true;
	private static boolean aboutEnabled = true;
	private static boolean renewCertificateEnabled=false;
	
	/**
	 * Wybranie pozycji 'Podpisz Podpis'
	 */
	private static boolean signSignTimestampEnabled = true;
	
	
	/**
	 * Czy podpisanie podpisu jest wlaczone
	 * 
	 * @return true jesli podpisanie podpisu jest wlaczone, false jesli nie
	 */
	public static boolean isSignSignTimestampEnabled() {
		return signSignTimestampEnabled;
	}

	/**
	 * Only stores the value; nothing else is recomputed.
	 */
	public static void setSignSignTimestampEnabled(boolean signSignTimestampEnabled) {
		Config.signSignTimestampEnabled = signSignTimestampEnabled;
	}

	/**
	 * Czy pytac o powod podpisania/zatwierdzenia
	 */		
	private static boolean askForSignReasonEnabled = true;
	
	/**
	 * Czy wyswietlac informacjie o systemie (dystrybucja, wersja systemu etc). Domyslnie true.
	 */
	private static boolean systemInformationsEnabled = true;
	/**
	 * Czy po zamknięciu okna nastąpi zamknięcie programu (System.exit). Domyślnie true.
	 */
	private static boolean systemExitAfterCloseEnabled = true;
	
	

	/**
	 * Czy uruchomiona instacja aplikacji ma mozliwosc szyfrowac uzywajac serwera LDAP.
	 */
	private static boolean encryptUsingLdapServerEnabled = false;
	
	/**
	 * Starts on and is changed only through setUpdateEnabled.
	 */
	private static boolean updateEnabled = true;
	
	/**
	 * Initialised to true and no method of this class assigns it, so isSignPdfEnabled reports this
	 * initial value.
	 */
	private static boolean signPdfEnabled = true;
	
	/**
	 * Starts off and is changed only through setAttributeCertificateEnabled.
	 */
	private static boolean attributeCertificateEnabled = false;
	
	
	/**
	 * Splash image które będzie wyświetlane przy starcie aplikacji.
	 */
	private static Image splashImage = AlphaImageIcon.createAlphaImageIcon(JFCUtils.loadImageIcon("resources/splash.png"), 1f, 467, 60).getImage();
	
	/**
	 * Wskazuje plik konfiguracyjny, z którego należy wczytać konfigurację.
	 */
	private static File configurationFile = null;
	
	

	/**
	 * Returns the bundle text unless setAppTitle has replaced it.
	 */
	public static String getAppTitle() {
		return appTitle;
	}

	/**
	 * Any value is stored as given, null included, with no check.
	 */
	public static void setAppTitle(String title) {
		appTitle=title;
	}

	public static boolean isSplashVisible() {
		return splashVisible;
	}

	public static void setSplashVisible(boolean b) {
		splashVisible=b;
	}

	public static boolean isVerifyEnabled() {
		return verifyEnabled;
	}
	
	public static void setVerifyEnabled(boolean b) {
		verifyEnabled=b;
	}

	public static boolean isEncryptEnabled() {
		return encryptEnabled;
	}

	public static void setEncryptEnabled(boolean b) {
		encryptEnabled=b;
	}
	

	public static boolean isDecryptEnabled() {
		return decryptEnabled;
	}
	
	public static void setDecryptEnabled(boolean b) {
		decryptEnabled=b;
	}
	
	public static boolean isSignEnabled() {
		return signEnabled;
	}
	
	public static void setSignEnabled(boolean signEnabled) {
		Config.signEnabled=signEnabled;
	}

	public static boolean isSignWithEncryptionEnabled() {
		return signWithEncryptionEnabled;
	}

	public static void setSignWithEncryptionEnabled(boolean signWithEncryptionEnabled) {
		Config.signWithEncryptionEnabled=signWithEncryptionEnabled;
	}

	public static boolean isTimestampEnabled() {
		return timestampEnabled;
	}
	
	public static void setTimestampEnabled(boolean timestampEnabled) {
		Config.timestampEnabled=timestampEnabled;
	}
	
	public static boolean isHelpEnabled() {
		return helpEnabled;
	}

	public static void setHelpEnabled(boolean helpEnabled) {
		Config.helpEnabled=helpEnabled;
	}

	public static boolean isAboutEnabled() {
		return aboutEnabled;
	}
	
	public static void setAboutEnabled(boolean aboutEnabled) {
		Config.aboutEnabled=aboutEnabled;
	}
	
	public static boolean isRenewCertificateEnabled() {
		return renewCertificateEnabled;
	}

	public static void setRenewCertificateEnabled(boolean b) {
		renewCertificateEnabled=b;
	}

	/**
	 * Replaces the image built at class load; null is stored as given.
	 */
	public static void setSplashImage(Image image) {
		splashImage = image;
	}	

	public static Image getSplashImage() {
		return splashImage;
	}

	/**
	 * Stays null until setConfigurationFile is called.
	 */
	public static File getConfigurationFile() {
		return configurationFile;
	}

	public static void setConfigurationFile(File configurationFile) {
		Config.configurationFile = configurationFile;
	}

	public static boolean isSystemInformationsEnabled() {
		return systemInformationsEnabled;
	}

	public static void setSystemInformationsEnabled(boolean systemInformationsEnabled) {
		Config.systemInformationsEnabled = systemInformationsEnabled;
	}

	public static boolean isSystemExitAfterCloseEnabled() {
		return systemExitAfterCloseEnabled;
	}

	/**
	 * SmartSign2.windowClosed reads this to decide whether to call System.exit(0).
	 */
	public static void setSystemExitAfterCloseEnabled(boolean systemExitAfterCloseEnabled) {
		Config.systemExitAfterCloseEnabled = systemExitAfterCloseEnabled;
	}

	public static boolean isUpdateEnabled() {
		return updateEnabled;
	}

	public static void setUpdateEnabled(boolean updateEnabled) {
		Config.updateEnabled = updateEnabled;
	}

	public static boolean isAskForSignReasonEnabled() {
		return askForSignReasonEnabled;
	}

	public static void setAskForSignReasonEnabled(boolean askForSignReasonEnabled) {
		Config.askForSignReasonEnabled = askForSignReasonEnabled;
	}

	/**
	 * Crypto.getEncryptCertificates offers the LDAP tab only when this and the configuration's own
	 * LDAP setting are both true.
	 */
	public static boolean isEncryptUsingLdapServerEnabled() {
		return encryptUsingLdapServerEnabled;
	}

	public static void setEncryptUsingLdapServerEnabled(boolean encryptUsingLdapServerEnabled) {
		Config.encryptUsingLdapServerEnabled = encryptUsingLdapServerEnabled;
	}

	public static boolean isSignPdfEnabled() {
		return signPdfEnabled;
	}

	public static boolean isAttributeCertificateEnabled() {
		return attributeCertificateEnabled;
	}

	public static void setAttributeCertificateEnabled(boolean attributeCertificateEnabled) {
		Config.attributeCertificateEnabled = attributeCertificateEnabled;
	}

	

}
