/*
 * Keeps the user's settings in one in-memory Apache Commons Configuration XML map, backed by a
 * per-user file, and exposes them through typed getters and setters keyed by the string constants
 * declared first. The constructor finds the file: an explicitly configured file wins; otherwise
 * the APPDATA folder plus the configuration home is used on Windows, and user.home everywhere
 * else. It then loads the file, or creates it from the bundled DefaultUserConfiguration.xml
 * resource, runs the configuration updater on an existing file, and writes the result back.
 * Setters change only the map; saveSettings writes the whole map to disk and then calls setProxy,
 * which pushes the proxy settings into JVM system properties and the default Authenticator and
 * ProxySelector. Enum-valued settings are stored as plain strings and parsed back leniently, and a
 * null passed to a setter generally stores that key's default. One shared instance is created on
 * demand by getInstance.
 */
package pl.pelritec.pcja.configuration;

import com.github.markusbernhardt.proxy.ProxySearch;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.AccessController;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JOptionPane;

import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;

import pl.pelritec.commons.collections.ListUtils;
import pl.pelritec.pcja.Config;
import pl.pelritec.pcja.gui.components.PDFSignatureProductionPlace;
import pl.pelritec.procertum.dialogs.MultiCertificateSelectionPanel;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.EnvelopeUtils;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.smartsign.version.Version;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.system.DLLVersion;

/**
 * Klasa odpowiedzialna za przechowywanie i obsługę ustawień wprowadzanych przez
 * użytkownika.
 */
public class Configuration
{

    /**
     * Localized strings for dialogs, log messages, the preset sign reasons and the labels of the
     * nested enums. It must stay declared above SIGN_DEFAULT_DEFINED_SIGN_REASON_LIST, whose
     * initializer reads it. Static fields initialize in textual order, so a bundle declared lower
     * would still be null at that point and class initialization would fail.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
    /**
     * Charset name given to FileHandler.load when reading both the user file and the bundled
     * defaults. saveSettings writes with StandardCharsets.UTF_8 directly, so this must name the
     * same charset or a save followed by a load would garble non-ASCII settings such as Polish
     * sign reasons.
     */
    private static final String encoding = "UTF-8";
    /**
     * Blank final. The static block assigns it, so any static initializer that runs before that
     * block must not log.
     */
    private static final Logger log;
    //Appearance conf
    /**
     * Klucz w pliku konfiguracyjnym, pod którym zapisywany jest motyw graficzny
     * UI.
     */
    public static final String LOOK_AND_FEEL_KEY = "lookAndFeel.theme.name";
    /**
     * Wartość oznaczająca domyślny motyw aplikacji.
     */
    public static final String LOOK_AND_FEEL_APP_DEFAULT_VALUE = "default";
    /**
     * Wartość oznaczająca, że motyw graficzny powinien korzystać z
     * motywu systemu.
     */
    public static final String LOOK_AND_FEEL_SYSTEM_DEFAULT_VALUE = "system";
    /**
     * Wartość oznaczająca, że powinien zostać zastosowany motyw niezależny od
     * platformy (crossPlatform).
     */
    public static final String LOOK_AND_FEEL_CROSS_PLATFORM_VALUE = "crossPlatform";
    /**
     * Domyślna wartość oznaczająca motyw graficzny.
     */
    public static final String LOOK_AND_FEEL_DEFAULT_VALUE = LOOK_AND_FEEL_APP_DEFAULT_VALUE;
    /**
     * Fallback for getAllowChangeLookAndFeel when the key is absent from the file, so a file
     * without the entry keeps the theme locked.
     */
    public static final Boolean LOOK_AND_FEEL_ALLOW_CHANGE_DEFAULT_VALUE = false;
    /**
     * Wartość konfiguracji umożliwiająca określenie, czy użytkownik ma
     * możliwość zmiany motywu graficznego UI.
     */
    public static final String LOOK_AND_FEEL_ALLOW_CHANGE_KEY = "lookAndFeel.allowChange";
    /**
     * Like the other DEFAULT_VALUE constants, this serves twice: as the getter's fallback when the
     * key is missing, and as the value the setter stores when it is given null.
     */
    public static final Boolean LOOK_AND_FEEL_BUTTON_FILL_CONTENT_AREA_DEFAULT_VALUE = false;
    public static final String LOOK_AND_FEEL_BUTTONS_FILL_CONTENT_AREA_CONF_KEY = "lookAndFeel.buttons.fillContentArea";
    /**
     * Closing the application asks for confirmation unless the file explicitly stores false.
     */
    public static final Boolean LOOK_AND_FEEL_CONFIRM_EXIT_DEFAULT_VALUE = true;
    public static final String LOOK_AND_FEEL_CONFIRM_EXIT_KEY = "lookAndFeel.confirmExit";
    /**
     * Unlike its neighbours, this key constant has no _KEY suffix. isEffectsEnabled reads it; no
     * setter in this class writes it, so only the file can change it.
     */
    public static final Boolean LOOK_AND_FEEL_ENABLE_EFFECTS_DEFAULT_VALUE = false;
    public static final String LOOK_AND_FEEL_ENABLE_EFFECTS = "lookAndFeel.enableEffects";
    /**
     * Domyślna wartość konfiguracji mówiąca, czy dozwolone jest rysowanie.
     */
    public static final Boolean LOOK_AND_FEEL_ALLOW_DRAWING_DEFAULT_VALUE = Boolean.FALSE;
    /**
     * Read and written by isDrawingAllowed and setDrawingAllowed, with
     * LOOK_AND_FEEL_ALLOW_DRAWING_DEFAULT_VALUE used for a missing key and for a null argument.
     */
    public static final String LOOK_AND_FEEL_ALLOW_DRAWING_KEY = "lookAndFeel.allowDrawing";
    //Update
    public static final String UPDATE_CHECK_PERIOD_DEFAULT_VALUE = Configuration.UpdateCheckPeriod.ONCE_PER_DAY.name();
    /**
     * Holds an UpdateCheckPeriod constant name such as ONCE_PER_WEEK, not the localized text
     * returned by the enum's toString.
     */
    public static final String UPDATE_CHECK_PERIOD_KEY = "update.checkPeriod";
    /**
     * A null default makes getLastUpdateCheck return null when nothing has been recorded;
     * setLastUpdateCheck(null) stores this null back.
     */
    public static final Long UPDATE_LAST_CHECK_DEFAULT_VALUE = null;
    /**
     * The value is epoch milliseconds, written from Date.getTime and read back with getLong.
     */
    public static final String UPDATE_LAST_CHECK_KEY = "update.lastCheck";
    /**
     * Same null-means-never contract as the update check: getLastDownloadDate returns null while
     * the key is absent.
     */
    public static final Long DOWNLOAD_LAST_DATE_DEFAULT_VALUE = null;
    /**
     * Stores epoch milliseconds, exactly like update.lastCheck.
     */
    public static final String DOWNLOAD_LAST_DATE_KEY = "download.lastDownload";
    // Drivers
    static final String DRIVER_WINDOWS_CONF_KEY = "drivers.windows.name";
    /**
     * Appended when the JVM reports os.arch x86 and the ProgramFiles(x86) environment variable is
     * absent, meaning a 32-bit JVM on 32-bit Windows.
     */
    static final String DRIVER_WINDOWS_X86_CONF_KEY = "drivers.windows.x86.name";
    /**
     * Appended for a 32-bit JVM (os.arch x86) running on 64-bit Windows, detected through the
     * presence of ProgramFiles(x86).
     */
    static final String DRIVER_WINDOWS_X64_X86_CONF_KEY = "drivers.windows.x64.x86.name";
    /**
     * Appended for any other os.arch on Windows, for example amd64.
     */
    static final String DRIVER_WINDOWS_X64_CONF_KEY = "drivers.windows.x64.name";
    /**
     * On Linux this list alone is the result; no architecture split is made.
     */
    static final String DRIVER_LINUX_CONF_KEY = "drivers.linux.name";
    /**
     * On macOS this list alone is appended to the empty result.
     */
    static final String DRIVER_MACOS_CONF_KEY = "drivers.macos.name";
    
    /*
     * XADES POLICY
     */
    /**
     * Klucz używany do przechowywania ścieżki polityki XADES.
     */
    public static final String XADES_POLICY_PATH_CONF_KEY = "policy.xades.path";
    /**
     * Domyślna ścieżka polityki XADES.
     */
    public static final String XADES_POLICY_PATH_DEFAULT_VALUE	 = "";
    /*
     * ETSI POLICY
     */
    /**
     * Klucz używany do przechowywania ścieżki polityki ETSI.
     */
    public static final String ETSI_POLICY_PATH_CONF_KEY = "policy.etsi.path";
    /**
     * Domyślna ścieżka polityki ETSI.
     */
    public static final String ETSI_POLICY_PATH_DAFAULT_VALUE = "";
    /*
     * PADES POLICY
     */
    /**
     * Klucz używany do przechowywania ścieżki polityki PADES.
     */
    public static final String PADES_POLICY_PATH_CONF_KEY = "policy.pades.path";
    /**
     * Domyślna ścieżka polityki PADES.
     */
    public static final String PADES_POLICY_PATH_DAFAULT_VALUE = "";
    /**
     * Klucz, pod którym przechowywana jest informacja o ostatnim
     * używanym katalogu.
     */
    public static final String LAST_DIR_CONF_KEY = "lastUsedDir.name";
    /**
     * Domyślna wartość ostatnio używanego katalogu.
     */
    public static final String LAST_DIR_DEFAULT_VALUE = "";
    /**
     * Klucz używany do przechowywania nazwy lub adresu hosta, na którym
     * znajduje się serwer proxy.
     */
    public static final String PROXY_HOST_CONF_KEY = "proxy.host";
    /**
     * Klucz używany do przechowywania portu serwera proxy.
     */
    public static final String PROXY_PORT_CONF_KEY = "proxy.port";
    /**
     * Klucz używany do przechowywania nazwy użytkownika serwera proxy.
     */
    public static final String PROXY_USER_CONF_KEY = "proxy.user";
    /**
     * Klucz używany do przechowywania hasła serwera proxy.
     */
    public static final String PROXY_PASSWORD_CONF_KEY = "proxy.password";
    /**
     * Klucz używany do przechowywania informacji czy serwer proxy jest
     * używany.
     */
    public static final String PROXY_ISSELECTED_CONF_KEY = "proxy.isSelected";
    /**
     * Klucz używany do przechowywania informacji czy serwer proxy jest
     * wykrywany automatycznie.
     */
    public static final String PROXY_ISSELECTED_AUTOMATIC_CONF_KEY = "proxy.isSelectedAutomatic";
    /**
     * Klucz używany do przechowywania informacji czy serwer proxy
     * wymaga uwierzytelnienia.
     */
    public static final String PROXY_NEED_AUTH_CONF_KEY = "proxy.needAuth";
    /**
     * Klucz używany do przechowywania adresu hosta, dla którego nie
     * należy używać proxy.
     */
    public static final String PROXY_NOT_FOR_CONF_KEY = "proxy.nonProxyHosts";
    /**
     * Domyślna wartość adresu hosta, dla którego nie należy używać
     * proxy.
     */
    public static final String PROXY_NOT_FOR_DEFAULT_VALUE = "";
    /**
     * Domyślna nazwa lub adres hosta, na którym
     * znajduje się serwer proxy.
     */
    public static final String PROXY_HOST_DEFAULT_VALUE = "";
    /**
     * Defaultowy port serwera proxy.
     */
    public static final String PROXY_PORT_DEFAULT_VALUE = "";
    /**
     * Defaultowa nazwa użytkownika serwera proxy.
     */
    public static final String PROXY_USER_DEFAULT_VALUE = "";
    /**
     * Defaultowe hasło serwera proxy.
     */
    public static final String PROXY_PASSWORD_DEFAULT_VALUE = null;
    /**
     * Fallback used by getProxyNeedAuth for a missing key and stored by setProxyNeedAuth(null);
     * with false, setProxy installs no Authenticator.
     */
    public static final Boolean PROXY_NEED_AUTH_DEFAULT_VALUE = Boolean.FALSE;
    /**
     * Defaultowa informacja czy serwer proxy jest
     * używany.
     */
    public static final Boolean PROXY_ISSELECTED_DEFAULT_VALUE = Boolean.FALSE;
    /**
     * Defaultowa informacja czy serwer proxy jest
     * wykrywany automatycznie.
     */
    public static final Boolean PROXY_AUTOMATIC_DEFAULT_VALUE = Boolean.FALSE;
    /**
     * Klucz używany do przechowania formatu zapisu podpisu. Może przyjąć
     * jedną z dwóch wartości: XML lub BINARY
     */
    public static final String SIGN_FORMAT_CONF_KEY = "sign.format";
    /**
     * getSigFormat compares against this case-insensitively; any stored text other than XML,
     * including a typo, reads back as BINARY.
     */
    public static final String SIGN_FORMAT_XML_CONF_VALUE = "XML";
    /**
     * Written by setSigFormat for SignedDataFormat.BINARY. On reading, any stored text that does
     * not match XML is treated as binary, so this string itself is never compared.
     */
    public static final String SIGN_FORMAT_BINARY_CONF_VALUE = "BINARY";
    /**
     * Equals SIGN_FORMAT_XML_CONF_VALUE, so a missing key reads back as XML.
     */
    public static final String SIGN_FORMAT_DEFAULT_VALUE = "XML";
    /**
     * Klucz używany do przechowywania typu podpisu.
     */
    public static final String SIGN_CONF_KEY = "sign.type";
    /**
     * Wartość używana do przechowywania typu struktury w jakiej dokonywane
     * jest wyliczanie skrótu z dołączanego w podpisie elemencie ds:Object.
     */
    public static final String SIGN_ENVELOPED_CONF_VALUE = "ENVELOPED";
    /**
     * Wartość używana do przechowywania typu struktury w jakiej dokonywane
     * jest wyliczanie skrótu z dołączanego w podpisie elemencie ds:Object.
     */
    public static final String SIGN_DETACHED_CONF_VALUE = "DETACHED";
    /**
     * Wartość używana do przechowywania typu struktury w jakiej dokonywane
     * jest wyliczanie skrótu z dołączanego w podpisie elemencie ds:Object.
     */
    public static final String SIGN_ENVELOPING_CONF_VALUE = "ENVELOPING";
    /**
     * Wartość używana do przechowywania typu struktury w jakiej dokonywane
     * jest wyliczanie skrótu z dołączanego w podpisie elemencie ds:Object.
     */
    public static final String SIGN_EXPLICIT_CONF_VALUE = "EXPLICIT";
    /**
     * Wartość używana do przechowywania typu struktury w jakiej dokonywane
     * jest wyliczanie skrótu z dołączanego w podpisie elemencie ds:Object.
     */
    public static final String SIGN_IMPLICIT_CONF_VALUE = "IMPLICIT";
    /**
     * getSigContentType uses SIGN_EXPLICIT_CONF_VALUE directly as its fallback, which is the same
     * string, so a missing key yields EXPLICIT either way.
     */
    public static final String SIGN_DEFAULT_VALUE = SIGN_EXPLICIT_CONF_VALUE;
    /**
     * Klucz używany do przechowywania wartości używanej do przechowywania
     * wybranej formy specyfikacji podpisu.
     */
    public static final String SIGN_OPTION_CONF_KEY = "sign.option";
    /**
     * Wartość używana do przechowywania wybranej formy specyfikacji podpisu.
     * XADES
     */
    public static final String SIGN_OPTION_XADES_CONF_VALUE = "XADES";
    /**
     * Wartość używana do przechowywania wybranej formy specyfikacji podpisu.
     * ETSI
     */
    public static final String SIGN_OPTION_ETSI_CONF_VALUE = "ETSI";
    /**
     * getSelectedSigType maps only XADES (in any case) to XADES and everything else to ETSI, so
     * this default is what keeps a missing key on XADES.
     */
    public static final String SIGN_OPTION_DEFAULT_VALUE = SIGN_OPTION_XADES_CONF_VALUE;
    //
    public static final String SIGN_DEFAULT_SIGN_CERTIFICATE_KEY = "sign.defaultSignCertificate";
    /**
     * When set, the value is the Base64 text of the certificate's DER encoding
     * (X509Certificate.getEncoded). The null default makes getDefaultSignCertificate return null.
     */
    public static final String SIGN_DEFAULT_SIGN_CERTIFICATE_DEFAULT_VALUE = null; // base64 cert
    public static final String SIGN_USE_DEFAULT_SIGN_CERTIFICATE_KEY = SIGN_DEFAULT_SIGN_CERTIFICATE_KEY + "[@use]";
    /**
     * The stored certificate is used unless the file explicitly says otherwise.
     */
    public static final Boolean SIGN_USE_DEFAULT_SIGN_CERTIFICATE_DEFAULT_VALUE = Boolean.TRUE;
    //
    public static final String SIGN_ASK_FOR_SIGN_REASON_KEY = "sign.askForSignReason";
    /**
     * Signing does not prompt for a reason unless the file turns this on.
     */
    public static final Boolean SIGN_ASK_FOR_SIGN_REASON_DEFAULT_VALUE = Boolean.FALSE;
    //
    public static final String SIGN_CHECK_VALID_CERTIFICATE_STATUS_KEY = "sign.checkValidCertificateStatus";
    /**
     * Certificate status checking is on unless the file explicitly stores false.
     */
    public static final Boolean SIGN_CHECK_VALID_CERTIFICATE_STATUS_DEFAULT_VALUE = Boolean.TRUE;
    //
    public static final String SIGN_DISABLE_CARD_READERS_WITH_PINPAD_KEY = "sign.disableCardReadersWithPINPAD";
    /**
     * Readers with a PIN pad are disabled unless the file explicitly stores false.
     */
    public static final Boolean SIGN_DISABLE_CARD_READERS_WITH_PINPAD_DEFAULT_VALUE = Boolean.TRUE;
    //
    public static final String SIGN_DEFINED_SIGN_REASON_LIST_KEY = "sign.definedSignReason";
    /**
     * The immutable empty list is only a fallback for getList. addUSerDefinedSignReason and
     * removeUserDefinedSignReason copy the result into a new ArrayList before changing it, because
     * this instance rejects add and remove.
     */
    public static final List<String> SIGN_DEFINED_SIGN_REASON_LIST_DEFAULT_VALUE = Collections.emptyList();
    //
    public static final List<String> SIGN_DEFAULT_DEFINED_SIGN_REASON_LIST = Arrays.asList(
        "",
        bundle.getString("Configuration.definedSignReason.documentMeetsConditionsOfContract"),
        bundle.getString("Configuration.definedSignReason.contractValid"),
        bundle.getString("Configuration.definedSignReason.documentApproved"),
        bundle.getString("Configuration.definedSignReason.signatureForTestingPurposes"));
    
    //
    public static final String SIGN_CERTIFICATE_SELECTION_SHOW_QUALIFIED_SELECTED_KEY = "sign.certificateSelection.showQualifiedSelected";
    /**
     * Qualified certificates start selected in the certificate selection dialog unless the file
     * stores false.
     */
    public static final Boolean SIGN_CERTIFICATE_SELECTION_SHOW_QUALIFIED_SELECTED_DEFAULT_VALUE = Boolean.TRUE;
    //
    public static final String SIGN_ENVELOPED_SIGN_ALLOWED_KEY = "sign.envelopedSignAllowed";
    /**
     * Enveloped signing stays off until the file or setEnvelopedSignAllowed enables it.
     */
    public static final Boolean SIGN_ENVELOPED_SIGN_ALLOWED_DEFAULT_VALUE = Boolean.FALSE;
    //
    public static final String SIGN_ENVELOPED_SIGN_EKRS_ALLOWED_KEY = "sign.envelopedSignEkrsAllowed";
    /**
     * Default false, read and written by isEnvelopedSignEkrsAllowed and
     * setEnvelopedSignEkrsAllowed.
     */
    public static final Boolean SIGN_ENVELOPED_SIGN_EKRS_ALLOWED_DEFAULT_VALUE = Boolean.FALSE;
    //
    public static final String SIGN_JPK_ALLOWED_KEY = "sign.jpkAllowed";
    /**
     * Default false, read and written by isSignJpkAllowed and setSignJpkAllowed.
     */
    public static final Boolean SIGN_JPK_ALLOWED_DEFAULT_VALUE = Boolean.FALSE;
    //
    public static final String SIGN_ENVELOPED_USE_ENHANCED_TRANSFORM_KEY = "sign.useEnhancedEnvelopedTransform";
    /**
     * Default true, read and written by isUseEnhancedEnvelopedTransformEnabled and its setter.
     */
    public static final Boolean SIGN_ENVELOPED_USE_ENHANCED_TRANSFORM_DEFAULT_VALUE = Boolean.TRUE;
    //
    public static final String SIGN_PDF_SIGN_ALLOWED_KEY = "sign.pdfSignAllowed";
    /**
     * PDF signing stays off until the file or setPdfSignAllowed enables it.
     */
    public static final Boolean SIGN_PDF_SIGN_ALLOWED_DEFAULT_VALUE = Boolean.FALSE;
    //
    public static final String SIGN_DEFAULT_PADES_CONF_KEY = "sign.defaultPades";
    /**
     * Free-form string with an empty-string fallback; setDefaultPades stores "" for null.
     */
    public static final String SIGN_PADES_ADD_VISUALIZATION_KEY = "sign.pades.visualization.add";
    /**
     * No visualization is added to PDF signatures unless this is set to true.
     */
    public static final Boolean SIGN_PADES_ADD_VISUALIZATION_DEFAULT_VALUE = Boolean.FALSE;
    /**
     * Stores an absolute file path built by setPdfVisualizationImageFile from
     * File.getAbsolutePath.
     */
    public static final String SIGN_PADES_VISUALIZATION_IMAGE_FILE_KEY = "sign.pades.visualization.file";
    /**
     * A null default makes getPdfVisualizationImageFile return null, and getPdfVisualizationFile
     * then return an empty string.
     */
    public static final String SIGN_PADES_VISUALIZATION_IMAGE_FILE_DEFAULT_VALUE = null;
    
    /**
     * These four keys are written together by setPDFSignatureProductionPlace and read together by
     * getPDFSignatureProductionPlace, each trimmed to null.
     */
    public static final String SIGN_PADES_SIGNATURE_PRODUCTION_PLACE_CITY_KEY = "sign.pades.signatureProductionPlace.city";
    /**
     * State or province part of the production place; blank text is stored and read as null.
     */
    public static final String SIGN_PADES_SIGNATURE_PRODUCTION_PLACE_STATE_OR_PROVINCE_KEY = "sign.pades.signatureProductionPlace.stateOrProvince";
    /**
     * Country name part of the production place; blank text is stored and read as null.
     */
    public static final String SIGN_PADES_SIGNATURE_PRODUCTION_PLACE_COUNTRY_NAME_KEY = "sign.pades.signatureProductionPlace.countryName";
    /**
     * Postal code part of the production place; blank text is stored and read as null.
     */
    public static final String SIGN_PADES_SIGNATURE_PRODUCTION_PLACE_POSTAL_CODE_KEY = "sign.pades.signatureProductionPlace.postalCode";
    //
    public static final String TIMESTAMP_SELECTED_TSA_ADDRESS_CONF_KEY = "timestamp.selectedTsaAddress";
    /**
     * A multi-valued key. setTimestampTsaAdresses stores at most 8 entries, and
     * getTimestampTsaAdresses merges these entries with the bundled defaults.
     */
    public static final String TIMESTAMP_TSA_ADDRESSES_CONF_KEY = "timestamp.TsaAddress";
    public static final String TIMESTAMP_SERVER_ADDRESS = "timestamp.timestampServerAddress";
    //
    public static final String TIMESTAMP_DEFAULT_TIMESTAMP_CERTIFICATE_KEY = "timestamp.defaultTimestampCertificate";
    /**
     * When set, the value is the Base64 DER encoding of the timestamp certificate; null means
     * getDefaultTimestampCertificate returns null.
     */
    public static final String TIMESTAMP_DEFAULT_TIMESTAMP_CERTIFICATE_DEFAULT_VALUE = null;
    // 
    public static final String TIMESTAMP_FREE_DOMAIN_RULE_CONF_KEY = "timestamp.timestampFreeDomainRule";
    //
    public static final String SIGN_SAVE_SIGNATURE_TO_SPECIFIED_LOCATION_KEY = "sign.saveSignatureToSpecifiedLocation";
    /**
     * Signatures go next to the source unless the file enables a specified location.
     */
    public static final Boolean SIGN_SAVE_SIGNATURE_TO_SPECIFIED_LOCATION_DEFAULT_VALUE = Boolean.FALSE;
    /**
     * Sub-key of the flag above.
     */
    public static final String SIGN_SAVE_SIGNATURE_TO_SPECIFIED_LOCATION_WITH_DATE_KEY = "sign.saveSignatureToSpecifiedLocation.withDate";
    /**
     * When saving to the specified location, a date is included unless the file stores false.
     */
    public static final Boolean SIGN_SAVE_SIGNATURE_TO_SPECIFIED_LOCATION_WITH_DATE_DEFAULT_VALUE = Boolean.TRUE;
    /**
     * Holds a directory path; the getter and setter use "" for absent or null rather than a named
     * default constant.
     */
    public static final String SIGN_SAVE_SIGNATURE_LOCATION_CONF_KEY = "sign.saveSignatureLocation";
    //
    public static final String SIGN_COMMITMENT_TYPE_INDICATION_KEY = "sign.commitmentTypeIndication";
    /**
     * Null means no commitment type: getSignCommitmentTypeIndication returns null without logging
     * while the key is absent.
     */
    public static final String SIGN_COMMITMENT_TYPE_INDICATION_DEFAULT_VALUE = null;
    //
    public static final String SIGNATURE_ALGORITHM_TYPE_KEY = "sign.signatureAlgorithmType";
    /**
     * SignatureAlgorithmType does not override toString, so this is the constant name SHA_256, not
     * the digest name returned by getName.
     */
    public static final String SIGNATURE_ALGORITHM_TYPE_DEFAULT_VALUE = SignatureAlgorithmType.SHA_256.toString();
    //
    public static final String SIGN_SELECTED_VERIFY_TYPE_KEY = "sign.verifyType";
    /**
     * getSignSelectedVerifyType returns this constant whenever the stored text is not a valid
     * VerifyType name.
     */
    public static final SignatureUtils.VerifyType SIGN_SELECTED_VERIFY_TYPE_DEFAULT_VALUE = SignatureUtils.VerifyType.BES;
    /**
     * Stored and read trimmed to null, so a blank path behaves like an absent one.
     */
    public static final String ATTRIBUTE_CERTIFICATE_PATH_KEY = "sign.attributeCertificate.path";
    // Verify
    public static final String VERIFY_QUALIFIED_REQUIRED_CONF_KEY = "verify.requiredQualified";
    /**
     * Qualified certificates are required during verification unless the file stores false.
     */
    public static final Boolean VERIFY_QUALIFIED_REQUIRED_DEFAULT_VALUE = Boolean.TRUE;
    //
    public static final String VERIFY_EXPORT_DATA_AFTER_VERIFY_CONF_KEY = "verify.exportDataAfterVerify";
    /**
     * Blank final; the static block assigns true.
     */
    public static final Boolean VERIFY_EXPORT_DATA_AFTER_VERIFY_DEFAULT_VALUE;
    //
    public static final String VERIFY_EXPORT_DATA_TO_SIGNATURE_DIR_CONF_KEY = "verify.exportDataToSignatureDir";
    /**
     * Blank final; the static block assigns true.
     */
    public static final Boolean VERIFY_EXPORT_DATA_TO_SIGNATURE_DIR_DEFAULT_VALUE;
    //
    public static final String VERIFY_EXPORT_DATA_TO_SELECTED_DIR_CONF_KEY = "verify.exportDataToSelectedDir";
    /**
     * Blank final; the static block assigns false, so by default data is exported next to the
     * signature rather than to a chosen directory.
     */
    public static final Boolean VERIFY_EXPORT_DATA_TO_SELECTED_DIR_DEFAULT_VALUE;
    //
    public static final String VERIFY_EXPORT_DATA_SELECTED_DIR_CONF_KEY = "verify.exportDataSelectedDir";
    /**
     * Empty string when no directory has been chosen; setExportDataSelectedDir also stores "" for
     * null.
     */
    public static final String VERIFY_EXPORT_DATA_SELECTED_DIR_DEFAULT_VALUE = "";
    //
    public static final String VERIFY_SELECTED_VERIFY_TYPE_KEY = "verify.verifyType";
    /**
     * Fallback used by getVerifySelectedVerifyType for a missing or unparsable value.
     */
    public static final SignatureUtils.VerifyType VERIFY_SELECTED_VERIFY_TYPE_DEFAULT_VALUE = SignatureUtils.VerifyType.BES;
    /**
     * Klucz używany do przechowywania stylu weryfikacji.
     */
    public static final String VERIFY_STYLE_CONF_KEY = "verify.verifyStyle";
    //tryb domyślny
    public static final Boolean VERIFY_STYLE_DEFAULT_VALUE = Boolean.FALSE;
    /**
     * A top-level key without a section prefix, unlike most others.
     */
    public static final String VERIFY_JARS_KEY = "verifyJars";
    /**
     * Program jar verification is on unless the file explicitly stores false.
     */
    public static final Boolean VERIFY_JARS_DAFAULT_VALUE = true;
    // Encrypt
    public static final String ENCRYPT_SAVE_ENCRYPTED_LOCATION_CONF_KEY = "cipher.saveEncryptedLocation";
    public static final String ENCRYPT_SAVE_ENCRYPTED_TO_SPECIFIED_LOCATION_KEY = "cipher.saveEncryptedToSpecifiedLocation";
    /**
     * Encrypted output is not sent to a specified location unless the file enables it.
     */
    public static final Boolean ENCRYPT_SAVE_ENCRYPTED_SPECIFIED_LOCATION_DEFAULT_VALUE = Boolean.FALSE;
    //
    public static final String ENCRYPT_LOAD_CERTIFICATES_FROM_CARD_KEY = "cipher.loadCertificatesFromCard";
    /**
     * Certificates are not loaded from the card for encryption unless the file enables it.
     */
    public static final Boolean ENCRYPT_LOAD_CERTIFICATES_FROM_CARD_DEFAULT_VALUE = Boolean.FALSE;
    /**
     * Klucz używany do przechowywania informacji odnośnie typu koperty.
     */
    public static final String ENCRYPT_CIPHER_ENVELOPE_CONTENT_TYPE_CONF_KEY = "cipher.envelope.contentType";
    /**
     * Wartość używana do oznaczenia koperty typu inclusive.
     */
    public static final String ENCRYPT_CIPHER_ENVELOPE_CONTENT_TYPE_INCLUSIVE_CONF_VALUE = "INCLUSIVE";
    /**
     * Wartość używana do oznaczenia koperty typu exclusive.
     */
    public static final String ENCRYPT_CIPHER_ENVELOPE_CONTENT_TYPE_EXCLUSIVE_CONF_VALUE = "EXCLUSIVE";
    /**
     * Domyślna wartość używana do przechowywania informacji o typie koperty.
     */
    public static final String ENCRYPT_CIPHER_ENVELOPE_CONTENT_TYPE_DEFAULT_VALUE = ENCRYPT_CIPHER_ENVELOPE_CONTENT_TYPE_INCLUSIVE_CONF_VALUE;
    //
    public static final String ENCRYPT_CIPHER_USER_CERTIFICATE_KEY = "cipher.userCertificate";
    /**
     * When set, the value is the Base64 DER encoding of the user's encryption certificate; null
     * makes getCipherUserCertificate return null.
     */
    public static final String ENCRYPT_CIPHER_USER_CERTIFICATE_DEFAULT_VALUE = null; // base64 cert
    //
    public static final String ENCRYPT_USE_CERTIFICATES_FROM_LDAP_KEY = "cipher.userCertificatesFromLdapServer";
    /**
     * The four LDAP keys form one record: setEncryptionLDAPServerConfiguration writes or clears
     * all four together, and the getter reads all four.
     */
    public static final String ENCRYPT_LDAP_SERVER_NAME_KEY = "cipher.ldapServer.name";
    /**
     * Host name of the LDAP server, read with a null fallback.
     */
    public static final String ENCRYPT_LDAP_SERVER_HOSTNAME_KEY = "cipher.ldapServer.hostname";
    /**
     * Read with getInt and a fallback of -1 when missing.
     */
    public static final String ENCRYPT_LDAP_SERVER_PORT_KEY = "cipher.ldapServer.port";
    /**
     * Base DN of the LDAP server, read with a null fallback.
     */
    public static final String ENCRYPT_LDAP_SERVER_BASEDN_KEY = "cipher.ldapServer.baseDN";
    /**
     * Null is what getEncryptionLDAPServerConfiguration returns when LDAP use is off or the stored
     * values cannot build a configuration.
     */
    public static final MultiCertificateSelectionPanel.LDAPConfiguration ENCRYPT_LDAP_SERVER_CONFIGURATION_DEFAULT_VALUE = null;
    /**
     * LDAP lookup for encryption certificates is off unless the file enables it.
     */
    public static final Boolean ENCRYPT_USE_CERTIFICATES_FROM_LDAP_DEFAULT_VALUE = Boolean.FALSE;
    // Decrypt
    public static final String DECRYPT_SAVE_DECRYPTED_LOCATION_CONF_KEY = "cipher.saveDecryptedLocation";
    //
    public static final String DECRYPT_SAVE_DECRYPTED_TO_SPECIFIED_LOCATION_KEY = "cipher.saveDecryptedToSpecifiedLocation";
    /**
     * Decrypted output is not sent to a specified location unless the file enables it.
     */
    public static final Boolean DECRYPT_SAVE_DECRYPTED_TO_SPECIFIED_LOCATION_DEFAULT_VALUE = Boolean.FALSE;
    // Timestamp
    public static final String TIMESTAMP_SAVE_TIMESTAMP_LOCATION_CONF_KEY = "timestamp.saveTimestampLocation";
    //
    public static final String TIMESTAMP_SAVE_TIMESTAMP_TO_SPECIFIED_LOCATION_KEY = "timestamp.saveTimestampToSpecifiedLocation";
    /**
     * Timestamp output is not sent to a specified location unless the file enables it.
     */
    public static final Boolean TIMESTAMP_SAVE_TIMESTAMP_TO_SPECIFIED_LOCATION_DEFAULT_VALUE = Boolean.FALSE;
    //
    public static final String TIMESTAMP_SIGN_TIMESTAMP_REQUEST_KEY = "timestamp.signTimestampRequest";
    /**
     * Timestamp requests are not signed unless the file enables it.
     */
    public static final Boolean TIMESTAMP_SIGN_TIMESTAMP_REQUEST_DEFAULT_VALUE = Boolean.FALSE;
    //
    public static final String PKCS11_ENABLED_KEY = "pkcs11Enabled";
    /**
     * A top-level key without a section prefix; PKCS#11 is enabled unless the file stores false.
     */
    public static final Boolean PKCS11_ENABLED_DAFAULT_VALUE = true;
    //
    public static final String CAPI_ENABLED_KEY = "cryptoApiEnabled";
    /**
     * A top-level key without a section prefix; CryptoAPI is enabled unless the file stores false.
     */
    public static final Boolean CAPI_ENABLED_DEFAULT_VALUE = true;
    //
    public static final String LOGSHISTORY_ISSELECTED_CONF_KEY = "logsHistory.isSelected";
    /**
     * History logging is off unless the file or setHistoryLogsSelected enables it.
     */
    public static final Boolean LOGSHISTORY_ISSELECTED_DEFAULT_VALUE = Boolean.FALSE;
    /**
     * Ścieżka do katalogu, gdzie log4j przechowuje pliki z logami.
     */
    public static final String LOG4J_DIR_KEY = "log4j.dir";
    /**
     * Domyślna pusta ścieżka do katalogu, gdzie log4j przechowuje pliki z
     * logami.
     */
    public static final String LOG4J_DIR_DEFAULT_VALUE = "";
    
    /**
     * AES key used only by encrypt and decrypt for the proxy password. It is assigned at the end
     * of the constructor, after the file has been loaded and saved, and must be set before either
     * method runs or Cipher.init rejects the null key.
     */
    private final SecretKeySpec secretKeySpec;
    /**
     * Key for the file chooser choice; setJavaFileChooser takes a primitive boolean, so there is
     * no null case to map.
     */
    public static final String FILESYSTEM_CHOOSER = "file.fileJavaChooser";
    /**
     * The Java file chooser is off unless the file enables it.
     */
    public static final Boolean FILESYSTEM_CHOOSER_DEFAULT_VALUE = Boolean.FALSE;

    static
    {
        FileBasedConfigurationBuilder.setDefaultEncoding(XmlConfiguration.class, "UTF-8");
        // The logger is created here rather than at its declaration, so it exists by the time any
        // instance method runs.
        log = LogManager.getLogger(Configuration.class);
        // The verification export defaults are assigned here because the fields are declared blank
        // final; assigning them at the declaration would have the same effect.
        VERIFY_EXPORT_DATA_AFTER_VERIFY_DEFAULT_VALUE = true;
        VERIFY_EXPORT_DATA_TO_SIGNATURE_DIR_DEFAULT_VALUE = true;
        VERIFY_EXPORT_DATA_TO_SELECTED_DIR_DEFAULT_VALUE = false;
    }

    /**
     * Konfiguracja powinna być pobierana poprzez
     * Configuration.getInstance()
     */
    @SuppressWarnings("LeakingThisInConstructor")
    public Configuration() throws ConfigurationException
    {
        log.debug("Odczyt konfiguracji");
        // Supplies the configuration home folder, file name, history log file name, update server
        // address and help URL; it must be set before the path lookup below uses it.
        appConf = ApplicationConfiguration.getInstance();
        
        // dir stays null unless APPDATA yields a folder, which sends control to the user.home
        // fallback.
        String dir = null;
        File file = null;
        
        // plik konfiguracyjny wskazany jawnie
        if (Config.getConfigurationFile() != null)
        {
            // An explicitly configured file overrides the platform lookup entirely.
            file = Config.getConfigurationFile();
        }
        else
        {
            // On Windows with APPDATA set to D:\\Roaming and a configuration home of app, the
            // directory becomes D:\\Roaming\\app. FilenameUtils.concat returns null for a path it
            // cannot join, which also falls through to user.home.
            if (SystemUtils.IS_OS_WINDOWS)
            {
                dir = System.getenv("APPDATA");
                if (dir != null)
                {
                    dir = FilenameUtils.concat(dir, appConf.
                                               getConfigurationHome());
                }
            }
            // Reached on non-Windows systems, or on Windows when APPDATA is unset; "." is used if
            // even user.home is missing.
            if (dir == null)
            {
                dir = System.getProperty("user.home", ".");
            }
            // The file name comes from ApplicationConfiguration, so the same name is used under
            // APPDATA and under the home folder.
            file = new File(dir, appConf.getConfigurationFileName());
        }
        // loadConf and updateConf read this field. saveSettings and restoreDefaultSettings
        // recompute the path with the same rules instead, so any change to this lookup has to be
        // made in all three places.
        confFile = file;
        try
        {
            // The file work runs as a privileged action, so permission checks stop at this class
            // instead of covering every caller on the stack. Any exception thrown by run arrives
            // wrapped in PrivilegedActionException and is turned into a ConfigurationException by
            // the outer catch.
            AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
            {
                /**
                 * Wczytuje istniejący plik konfiguracyjny lub tworzy nowy
                 * z ustawieniami domyślnymi z DefaultUserConfiguration.xml.
                 */
                @Override
                public Object run() throws Exception
                {
                    // The flag is passed through loadConf and then updateConf; either one turns it
                    // true only after the user agreed to delete a file that could not be read or
                    // updated.
                    boolean createFile = false;
                    if (confFile.exists())
                    {
                        // Loading must come before updating, because ConfigurationUpdater is built
                        // from the conf field that loadConf replaces.
                        createFile = loadConf(createFile);
                        // The update runs only for a file that already existed; a newly created
                        // file is filled from the current defaults and needs no update.
                        createFile = updateConf(createFile);
                    }
                    else
                    {
                        // No file yet: the create branch below builds one from the bundled
                        // defaults.
                        createFile = true;
                    }
                    if (createFile)
                    {
                        try
                        {
                            // Creates any missing parent folders; it does nothing when they
                            // already exist.
                            Files.createDirectories(confFile.getParentFile()
                                    .
                                    toPath());
                            // createNewFile returns false if the file already exists, in which
                            // case neither defaults nor a save happen here and conf stays as
                            // loaded.
                            if (confFile.getAbsoluteFile()
                                    .createNewFile())
                            {
                                // A fresh, empty map replaces whatever loadConf left behind, so
                                // keys from a deleted broken file cannot leak into the new one.
                                conf = new FileBasedConfigurationBuilder<XMLConfiguration>(
                                        XMLConfiguration.class)
                                        .configure(new Parameters().xml()).
                                        getConfiguration();
                                // Defaults must be loaded into the map before saveSettings writes
                                // it, otherwise an empty file would be created.
                                restoreDefaultSettings();
                                saveSettings();
                                log.info(bundle.getString(
                                         "Nowy plik konfiguracyjny zosta\u0142 utworzony"));
                            }
                        }
                        catch (Throwable e)
                        {
                            // Any failure, including an Error, is wrapped in IOException; the
                            // outer catch wraps it again in ConfigurationException.
                            throw new IOException(bundle.getString(
                                "Nie uda\u0142o si\u0119 utworzy\u0107 nowego pliku konfiguracyjnego"),
                                                  e);
                        }
                    }
                    else
                    {
                        // The file existed and loaded cleanly. It is written back so that any
                        // changes made by the updater reach the disk, and the proxy is applied as
                        // part of saveSettings.
                        try
                        {
                            // A failed save is only logged, so startup continues with the map
                            // already in memory.
                            saveSettings();
                        }
                        catch (ConfigurationException e)
                        {
                            log.error(e.getMessage(), e);
                        }
                        // Reloads the file just written so the map matches the disk; the returned
                        // flag is ignored, so a delete chosen in the error dialog here does not
                        // recreate the file.
                        loadConf(false);
                    }
                    
                    // PrivilegedExceptionAction requires a return value; nothing uses it.
                    return null;
                }
            });
            
            
            // SecretKeySpec takes the literal's UTF-8 bytes as they are. AES accepts only 16, 24
            // or 32 byte keys, so the byte length of the literal decides the key size, and any
            // other length makes Cipher.init fail in encrypt and decrypt.
            secretKeySpec = new SecretKeySpec("PLACEHOLDER_KEY!".getBytes(
                "UTF8"),
                                              "AES");
        }
        catch (Throwable e)
        {
            // Every failure from the privileged block or the key setup leaves the constructor as
            // ConfigurationException, so getInstance keeps no half-built instance.
            throw new ConfigurationException(e);
        }
        
    }

    /**
     * Uruchamia procedurę aktualizacji konfiguracji
     *
     * @param createFile
     *
     */
    private boolean updateConf(boolean createFile)
    {
        try
        {
            // The running version is logged before the update check to help diagnose update
            // failures.
            log.info(
                "Wersja: " + Version.currentVersion().getFullVersionString());
            // The updater works on the loaded conf object in place; its changes reach the disk
            // only through the saveSettings call that follows in the constructor.
            final ConfigurationUpdater confUpdater = new ConfigurationUpdater(
                conf);
            
            // isUpdateNeeded decides whether update runs at all.
            if (confUpdater.isUpdateNeeded())
            {
                confUpdater.update();
            }
        }
        catch (Exception e)
        {
            log.error("Błąd podczas aktualizacji konfiguracji", e);
            // Asks whether to discard the configuration. YES deletes the file and makes the
            // constructor create a new one from defaults; any other answer aborts startup.
            int ans = JOptionPane.showConfirmDialog(Dialogs.
                                                    getInstance().getGlobalParent(),
                                                    bundle.getString(
                                                    "Configuration.updateConfigurationError.message"),
                                                    bundle.getString(
                                                    "Configuration.loadingConfigurationError.title"),
                                                    JOptionPane.YES_NO_OPTION,
                                                    JOptionPane.WARNING_MESSAGE);
            // JOptionPane returns 0 for YES, 1 for NO and -1 when the dialog is closed, so both NO
            // and closing the window raise the RuntimeException.
            if (ans != 0)
            {
                throw new RuntimeException(bundle.getString(
                    "SmartSign.readConfigErrorMessage"), e);
            }
            else
            {
                try
                {
                    // FileUtils.forceDelete throws if the file is missing or cannot be removed,
                    // which also ends startup with a RuntimeException.
                    FileUtils.forceDelete(confFile);
                    // Tells the constructor to create and save a new file from the bundled
                    // defaults.
                    createFile = true;
                }
                catch (IOException ex)
                {
                    throw new RuntimeException(bundle.getString(
                        "SmartSign.readConfigErrorMessage"), ex);
                }
            }
        }
        // Returns the incoming flag unchanged when the update succeeded or was not needed.
        return createFile;
    }

    /**
     * Reads confFile into a brand-new XMLConfiguration that replaces the conf field, so any setter
     * changes made since the last saveSettings are discarded. When parsing fails, the user chooses
     * between deleting the file (the method then returns true) and aborting with a
     * RuntimeException. FileNotFoundException from opening the file is not caught and reaches the
     * caller.
     */
    private boolean loadConf(boolean createFile) throws FileNotFoundException
    {
        try
        {
            // conf is replaced before loading, so if parsing fails the field holds an empty map
            // rather than the previous settings.
            conf = new FileBasedConfigurationBuilder<XMLConfiguration>(XMLConfiguration.class)
                .configure(
                    new Parameters().xml()).getConfiguration();
            // The FileHandler is bound to conf and fills it from a stream. Because no file
            // location is recorded, saveSettings has to open its own writer.
            final org.apache.commons.configuration2.io.FileHandler fh = new org.apache.commons.configuration2.io.FileHandler(
                conf);
            // A missing file throws FileNotFoundException here, outside the ConfigurationException
            // handler.
            final InputStream instream = new FileInputStream(confFile);
            try
            {
                // The stream is decoded with the shared encoding constant, so a file written by
                // saveSettings in UTF-8 reads back correctly.
                fh.load(instream, encoding);
            }
            finally
            {
                // Closing in finally releases the file handle even when parsing throws, which
                // matters on Windows because forceDelete below cannot remove a file that is still
                // open.
                IOUtils.closeQuietly(instream);
            }
        }
        catch (ConfigurationException e)
        {
            log.error(bundle.getString("Configuration.loadingConfigurationError.message"), e);
            // Same dialog flow as in updateConf: YES (0) deletes the file and returns true, while
            // NO or closing the dialog throws.
            int ans = JOptionPane.showConfirmDialog(Dialogs.
                                                    getInstance().getGlobalParent(),
                                                    bundle.getString(
                                                    "Configuration.loadingConfigurationError.message"),
                                                    bundle.getString(
                                                    "Configuration.loadingConfigurationError.title"),
                                                    JOptionPane.YES_NO_OPTION,
                                                    JOptionPane.WARNING_MESSAGE);
            
            if (ans != 0)
            {
                throw new RuntimeException(bundle.getString(
                    "SmartSign.readConfigErrorMessage"), e);
            }
            else
            {
                try
                {
                    // Deletion is the only recovery; the new file is created by the constructor,
                    // not here.
                    FileUtils.forceDelete(confFile);
                    createFile = true;
                }
                catch (IOException ex)
                {
                    throw new RuntimeException(bundle.getString(
                        "SmartSign.readConfigErrorMessage"), ex);
                }
            }
        }
        // Unchanged input flag on success, so callers passing false get false back.
        return createFile;
    }

    /**
     * Encrypts a string to Base64 text for storage; null passes through as null. The UTF-8 bytes
     * go through AES with PKCS5 padding, so the output is padded to whole 16-byte blocks: a 5-byte
     * password becomes 16 bytes of ciphertext and a 16-byte one becomes 32, before Base64
     * encoding.
     */
    protected String encrypt(String string) throws NoSuchAlgorithmException,
                                                   NoSuchPaddingException,
                                                   InvalidKeyException,
                                                   UnsupportedEncodingException,
                                                   IOException,
                                                   IllegalBlockSizeException,
                                                   BadPaddingException,
                                                   NoSuchProviderException
    {
        if (string == null)
        {
            return null;
        }
        // The SunJCE provider is named explicitly; on a JVM without it this throws
        // NoSuchProviderException, which setProxyPassword catches.
        final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding",
                                                 "SunJCE");
        
        // A new Cipher is created and initialized on every call, so concurrent calls share no
        // cipher state.
        cipher.init(Cipher.ENCRYPT_MODE,
                    secretKeySpec);
        
        // The ciphertext is raw bytes, so it is Base64-encoded to make it fit in an XML text node.
        return Base64.encode(cipher.doFinal(string.getBytes("UTF8")));
    }

    /**
     * Reverses encrypt: Base64 text to bytes, AES decryption, UTF-8 string; null passes through as
     * null. Text that was not produced by encrypt with the same key, such as a password typed into
     * the file by hand, fails with BadPaddingException or IllegalBlockSizeException, which
     * getProxyPassword turns into null.
     */
    protected String decrypt(String string) throws NoSuchAlgorithmException,
                                                   NoSuchPaddingException,
                                                   InvalidKeyException,
                                                   UnsupportedEncodingException,
                                                   IOException,
                                                   IllegalBlockSizeException,
                                                   BadPaddingException,
                                                   NoSuchProviderException
    {
        if (string == null)
        {
            return null;
        }
        // The cipher settings and provider must match encrypt exactly, or stored passwords no
        // longer decrypt.
        final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding",
                                                 "SunJCE");
        
        cipher.init(Cipher.DECRYPT_MODE,
                    secretKeySpec);
        
        // The decrypted bytes are decoded as UTF-8, matching the encoding used in encrypt.
        return new String(cipher.doFinal(Base64.decode(string)), "UTF-8");
    }

    /**
     * Zapisuje aktualne ustawienia i zmiany w pliku konfiguracyjnym. W
     * przypadku niepowodzenia wyrzucana jest ConfigurationException.
     */
    public synchronized void saveSettings() throws ConfigurationException
    {
        log.debug("Zapisywanie konfiguracji");
        final StringWriter stringWriter = new StringWriter();
        try
        {
            // The target path is recomputed with the constructor's rules instead of reading
            // confFile; both lookups give the same file only while Config and the environment stay
            // unchanged.
            String dir = null;
            File file;
            
            if (Config.getConfigurationFile() != null)
            {
                file = Config.getConfigurationFile();
            }
            else
            {
                if (SystemUtils.IS_OS_WINDOWS)
                {
                    dir = System.getenv("APPDATA");
                    if (dir != null)
                    {
                        dir = FilenameUtils.concat(dir, appConf.
                                                   getConfigurationHome());
                    }
                }
                if (dir == null)
                {
                    dir = System.getProperty("user.home", ".");
                }
                file = new File(dir, appConf.getConfigurationFileName());
            }
            
            // FileOutputStream truncates an existing file and creates a missing one but not its
            // parent folders; a failure to open is an IOException, surfaced as
            // ConfigurationException.
            final PrintWriter out = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(file.getAbsolutePath()),
                StandardCharsets.UTF_8));
            // The whole map is written as XML in one pass, so every pending setter change is saved
            // together.
            conf.write(out);
            out.flush();
            out.close();
            // The proxy is reapplied after every successful save, so proxy changes take effect
            // once they are on disk; a failed write throws before this point and leaves the
            // previous proxy setup in place.
            setProxy();
            log.debug("Konfiguracja została zapisana");
        }
        catch (IOException e)
        {
            // An IOException becomes ConfigurationException, the type the constructor and callers
            // expect.
            throw new ConfigurationException(e);
        }
    }

    /**
     * Wczytuje aktualne ustawienia z pliku konfiguracyjnego i ustawia proxy.
     */
    public synchronized void loadSettings() throws ConfigurationException,
                                                   FileNotFoundException
    {
        // Reloading discards all unsaved setter changes before the proxy is reapplied from the
        // file's values.
        log.debug("Odczytywanie ustawień");
        // The returned flag is ignored, so if the user chooses to delete an unreadable file
        // nothing recreates it here; the map is then the empty one loadConf created.
        loadConf(false);
        setProxy();
    }

    /**
     * Przywraca do mapy konfiguracyjnej ustawienia domyślne z zasobu
     * DefaultUserConfiguration.xml.
     */
    public void restoreDefaultSettings() throws ConfigurationException
    {
        // Resets the map to the bundled defaults without writing the file; callers must call
        // saveSettings to persist the result, as the constructor does.
        log.info("Przywracanie ustawień domyślnych");
        // Clearing first ensures that keys absent from the defaults, such as a stored proxy
        // password or user sign reasons, do not survive the reset.
        conf.clear();
        try
        {
            String dir = null;
            File file = null;
            
            if (Config.getConfigurationFile() != null)
            {
                file = Config.getConfigurationFile();
            }
            else
            {
                
                if (SystemUtils.IS_OS_WINDOWS)
                {
                    dir = System.getenv("APPDATA");
                    if (dir != null)
                    {
                        dir = FilenameUtils.concat(dir, appConf.
                                                   getConfigurationHome());
                    }
                }
                if (dir == null)
                {
                    dir = System.getProperty("user.home", ".");
                }
                file = new File(dir, appConf.getConfigurationFileName());
            }
            
            // The defaults are loaded from the classpath resource, so they come from the running
            // build rather than from any file on disk.
            final InputStream resourceAsStream = Configuration.class.
                getClassLoader()
                .
                getResourceAsStream(
                    "pl/pelritec/pcja/configuration/DefaultUserConfiguration.xml");
            final org.apache.commons.configuration2.io.FileHandler fh = new org.apache.commons.configuration2.io.FileHandler(
                conf);
            try
            {
                // Loads into the cleared conf through a FileHandler, replacing its contents with
                // the defaults.
                fh.load(resourceAsStream, encoding);
            }
            finally
            {
                IOUtils.closeQuietly(resourceAsStream);
            }
            final StringWriter stringWriter = new StringWriter();
            conf.write(stringWriter);
        }
        catch (IOException e)
        {
            // An IOException is only printed, leaving the map empty or partly filled without
            // telling the caller.
            e.printStackTrace();
        }
    }

    /**
     * Ustawia systemowe właściwości proxy oraz domyślny Authenticator i
     * ProxySelector zgodnie z konfiguracją (proxy automatyczne, ręczne lub
     * brak proxy).
     */
    public synchronized void setProxy()
    {
        // The selector captured at class initialization is restored first, so a detected selector
        // installed by an earlier automatic-mode call does not outlive a switch to manual or no
        // proxy. Three cases follow: used and automatic, used and manual, and not used.
        ProxySelector.setDefault(systemProxySelector);
        // Automatic mode blanks the manual host, port and non-proxy properties so they do not
        // override what the detected selector returns.
        if (isProxySelected() && isAutomaticProxySelected())
        {
            System.setProperty("proxySet",
                               "false");
            System.setProperty("http.proxyHost",
                               "");
            System.setProperty("http.proxyPort",
                               "");
            System.setProperty("https.proxyHost",
                               "");
            System.setProperty("https.proxyPort",
                               "");
            System.setProperty("http.nonProxyHosts",
                               "");
            // Credentials are not offered in automatic mode; any Authenticator from an earlier
            // manual setup is removed.
            Authenticator.
                setDefault(null);
            // The detection strategies are tried in the order they are added: operating system
            // settings first, then Java settings, then the browser.
            final ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();
            
            // Configure the proxy search strategies to use.
            proxySearch.
                addStrategy(ProxySearch.Strategy.OS_DEFAULT);
            proxySearch.
                addStrategy(ProxySearch.Strategy.JAVA);
            proxySearch.
                addStrategy(ProxySearch.Strategy.BROWSER);
            
            // Now get the actual ProxySelector from the
            // ProxySearch
            // instance:
            final ProxySelector proxySelector = proxySearch.getProxySelector();
            
            // Set as default ProxySelector:
            ProxySelector.
                setDefault(proxySelector);
        }
        else if (isProxySelected() && !isAutomaticProxySelected())
        {
            // Manual mode uses one host and port for both HTTP and HTTPS. With host proxy.lan and
            // port 3128, http.proxyHost and https.proxyHost both become proxy.lan, and both port
            // properties become 3128.
            System.setProperty("proxySet",
                               "true");
            System.setProperty("http.proxyHost",
                               getProxyHost());
            System.setProperty("http.proxyPort",
                               getProxyPort());
            System.setProperty("https.proxyHost",
                               getProxyHost());
            System.setProperty("https.proxyPort",
                               getProxyPort());
            // The stored text is passed unchanged to both nonProxyHosts properties, so it must use
            // the JDK's pipe-separated pattern syntax, for example localhost|*.lan.
            System.setProperty("http.nonProxyHosts",
                               getProxyNotFor());
            System.setProperty("https.nonProxyHosts",
                               getProxyNotFor());
            
            // With authentication on, the Authenticator reads the user and password from this
            // object each time credentials are requested, so later setter changes are seen without
            // another setProxy call.
            if (getProxyNeedAuth())
            {
                
                Authenticator.
                    setDefault(new Authenticator()
                        {
                            @Override
                            protected PasswordAuthentication getPasswordAuthentication()
                            {
                                // The password is decrypted on every request for credentials; a
                                // decryption failure gives null, which becomes an empty password
                                // array.
                                final String proxyPassword = getProxyPassword();
                                return new PasswordAuthentication(
                                    getProxyUser(),
                                    proxyPassword == null ? new char[0] : proxyPassword.
                                    toCharArray());
                            }
                            
                        });
            }
            else
            {
                // Manual proxy without authentication: a previously installed Authenticator is
                // removed.
                Authenticator.
                    setDefault(null);
            }
        }
        else if (!isProxySelected())
        {
            // No proxy: all manual properties are blanked, including https.nonProxyHosts, and
            // credentials are removed.
            System.setProperty("proxySet",
                               "false");
            System.setProperty("http.proxyHost",
                               "");
            System.setProperty("http.proxyPort",
                               "");
            System.setProperty("https.proxyHost",
                               "");
            System.setProperty("https.proxyPort",
                               "");
            System.setProperty("http.nonProxyHosts",
                               "");
            System.setProperty("https.nonProxyHosts",
                               "");
            Authenticator.
                setDefault(null);
        }
        else if (!isAutomaticProxySelected())
        {
            ProxySelector.setDefault(null);
        }
    }

    public synchronized
    Theme getTheme()
    {
        Theme theme = null;
        // The stored value is trimmed and compared case-insensitively, so " System " maps to
        // SYSTEM_DEFAULT; default, an empty value and any unknown value all give DEFAULT.
        final String val = conf.getString(LOOK_AND_FEEL_KEY, LOOK_AND_FEEL_APP_DEFAULT_VALUE).
            trim();
        if (val.equalsIgnoreCase(LOOK_AND_FEEL_SYSTEM_DEFAULT_VALUE))
        {
            theme = Theme.SYSTEM_DEFAULT;
        }
        else if (val.equalsIgnoreCase(LOOK_AND_FEEL_CROSS_PLATFORM_VALUE))
        {
            theme = Theme.CROSS_PLATFORM;
        }
        else
        {
            theme = Theme.DEFAULT;
        }
        return theme;
    }

    public synchronized
    void setTheme(Theme theme)
    {
        String val;
        // Null stores default, so getTheme then returns DEFAULT.
        if (theme == null)
        {
            val = LOOK_AND_FEEL_APP_DEFAULT_VALUE;
        }
        else
        {
            switch (theme)
            {
                case DEFAULT:
                    val = LOOK_AND_FEEL_APP_DEFAULT_VALUE;
                    break;
                case SYSTEM_DEFAULT:
                    val = LOOK_AND_FEEL_SYSTEM_DEFAULT_VALUE;
                    break;
                case CROSS_PLATFORM:
                    val = LOOK_AND_FEEL_CROSS_PLATFORM_VALUE;
                    break;
                default:
                    val = LOOK_AND_FEEL_DEFAULT_VALUE;
                    break;
            }
        }
        
        // Only the string form is stored; applying the theme to the UI is left to the caller.
        conf.setProperty(LOOK_AND_FEEL_KEY,
                         val);
        
    }

    public synchronized
    List<Object> getDriverNames()
    {
        
        // Collects the driver library names for the current OS. On Linux the list returned by
        // getList is handed back directly; on Windows and macOS a fresh ArrayList collects the
        // entries. Any other OS gets an empty list.
        List<Object> drivers = new ArrayList<>();
        boolean is64bit = false;
        if (SystemUtils.IS_OS_LINUX)
        {
            drivers = conf.getList(DRIVER_LINUX_CONF_KEY,
                                   java.util.Collections.EMPTY_LIST);
        }
        else if (SystemUtils.IS_OS_WINDOWS)
        {
            // The ProgramFiles(x86) environment variable exists only on 64-bit Windows, so its
            // presence means a 64-bit OS whatever the JVM's bitness.
            is64bit = (System.getenv("ProgramFiles(x86)") != null);
            drivers.
                addAll(conf.getList(DRIVER_WINDOWS_CONF_KEY,
                                    java.util.Collections.EMPTY_LIST));
            
            // os.arch describes the JVM, not the OS: a 32-bit JVM reports x86 even on 64-bit
            // Windows, which is why it is combined with the environment check.
            final String javaVersion = System.getProperty("os.arch");
            
            // A 32-bit JVM on 32-bit Windows gets the generic list plus the x86 list.
            if (javaVersion.equalsIgnoreCase(
                "x86") && !is64bit)
            {
                drivers.
                    addAll(conf.
                           getList(DRIVER_WINDOWS_X86_CONF_KEY,
                                   java.util.Collections.
                                   EMPTY_LIST));
            }
            else if (javaVersion.equalsIgnoreCase("x86") && is64bit)
            {
                // A 32-bit JVM on 64-bit Windows gets the generic list plus the mixed x64/x86
                // list.
                drivers.
                    addAll(conf.getList(DRIVER_WINDOWS_X64_X86_CONF_KEY,
                                        java.util.Collections.EMPTY_LIST));
            }
            else
            {
                // Any other architecture, for example amd64 with ProgramFiles(x86) present, gets
                // the generic list plus the x64 list.
                drivers.
                    addAll(conf.
                           getList(DRIVER_WINDOWS_X64_CONF_KEY,
                                   java.util.Collections.
                                   EMPTY_LIST));
            }
        }
        else if (SystemUtils.IS_OS_MAC_OSX)
        {
            
            // macOS has no architecture split; only the macOS list is appended.
            drivers.addAll(conf.getList(DRIVER_MACOS_CONF_KEY,
                                        java.util.Collections.EMPTY_LIST));
        }
        
        
        return drivers;
        
    }

    public synchronized
    Map<String, DLLVersion> getDriversNamesAndVersionsMap()
    {
        
        // Pairs each driver library name with a DLLVersion built from a dotted four-part string.
        // The TreeMap keeps names in case-sensitive alphabetical order; on any OS other than
        // Windows the map stays empty.
        Map<String, DLLVersion> map = new TreeMap<>();
        if (SystemUtils.IS_OS_WINDOWS)
        {
            // The first seven entries are added unconditionally on Windows, whatever the
            // configured driver list contains.
            map.put("cryptoCertumCSP",
                    new DLLVersion("1.5.12.0"));
            map.put("crypto3CSP",
                    new DLLVersion("1.0.0.27"));
            map.put("aetcsss1",
                    new DLLVersion("1.0.9.23"));
            map.put("cryptoCertum3CSP",
                    new DLLVersion("1.0.0.27"));
            map.put("OcsCsp",
                    new DLLVersion("2.0.0.0"));
            map.put("SimplySignCSP",
                    new DLLVersion("1.2.0.20"));
            map.put("SimplySignPKCS",
                    new DLLVersion("1.2.0.20"));
            
            // Each remaining entry is added only when the configured driver list contains that
            // exact name; getDriverNames is rebuilt for every check, and since both methods lock
            // the same object the nested call does not block.
            if (getDriverNames().contains("aetpkss1"))
            {
                map.put("aetpkss1",
                        new DLLVersion("1.0.9.93"));
            }
            if (getDriverNames().contains("cryptoCertumPKCS11"))
            {
                map.put("cryptoCertumPKCS11",
                        new DLLVersion("2.0.0.17"));
            }
            if (getDriverNames().contains("crypto3PKCS"))
            {
                map.put("crypto3PKCS",
                        new DLLVersion("1.0.0.24"));
            }
            if (getDriverNames().contains("cryptoCertum3PKCS"))
            {
                map.put("cryptoCertum3PKCS",
                        new DLLVersion("1.0.0.30"));
                
            }
            if (getDriverNames().contains("OCSCryptoki"))
            {
                map.put("OCSCryptoki",
                        new DLLVersion("5.2.0.0"));
            }
            if (getDriverNames().contains("Graphitep11"))
            {
                map.put("Graphitep11",
                        new DLLVersion("5.2.0.0"));
            }
            if (getDriverNames().contains("CCGraphiteP11"))
            {
                map.put("CCGraphiteP11",
                        new DLLVersion("1.1.7.0"));
            }
        }
        return map;
    }

    public synchronized
    String getXadesPolicyPath()
    {
        // An empty string, not null, is returned when no XAdES policy path is stored.
        return conf.getString(
            XADES_POLICY_PATH_CONF_KEY, XADES_POLICY_PATH_DEFAULT_VALUE);
    }

    public synchronized
    void setXadesPolicyPath(String xadesPolicyPath)
    {
        // Null is stored as the empty default, so a cleared path reads back as "".
        if (xadesPolicyPath == null)
        {
            conf.setProperty(
                XADES_POLICY_PATH_CONF_KEY, XADES_POLICY_PATH_DEFAULT_VALUE);
        }
        else
        {
            conf.setProperty(
                XADES_POLICY_PATH_CONF_KEY, xadesPolicyPath);
        }
    }

    public synchronized
    String getEtsiPolicyPath()
    {
        // An empty string is returned when no ETSI policy path is stored.
        return conf.getString(
            ETSI_POLICY_PATH_CONF_KEY, ETSI_POLICY_PATH_DAFAULT_VALUE);
    }

    public synchronized
    void setEtsiPolicyPath(String etsiPolicyPath)
    {
        // Null is stored as "", matching the getter's fallback.
        if (etsiPolicyPath == null)
        {
            conf.setProperty(
                ETSI_POLICY_PATH_CONF_KEY, ETSI_POLICY_PATH_DAFAULT_VALUE);
        }
        else
        {
            conf.setProperty(
                ETSI_POLICY_PATH_CONF_KEY, etsiPolicyPath);
        }
    }

    public synchronized
    String getPadesPolicyPath() {
    	// An empty string is returned when no PAdES policy path is stored.
    	return conf.getString(PADES_POLICY_PATH_CONF_KEY,
    			PADES_POLICY_PATH_DAFAULT_VALUE);
    }

    public synchronized
    void setPadesPolicyPath(String padesPolicyPath) {
        // Null is stored as "", matching the getter's fallback.
        if (padesPolicyPath == null) {
            conf.setProperty(
                    PADES_POLICY_PATH_CONF_KEY, PADES_POLICY_PATH_DAFAULT_VALUE);
        } else {
            conf.setProperty(
                    PADES_POLICY_PATH_CONF_KEY, padesPolicyPath);
        }
    }

    /**
     * Pobiera z mapy konfiguracyjnej adres proxy lub nazwę hosta.
     *
     * @return host Adres proxy lub nazwa hosta jako ciąg znaków.
     */
    public synchronized
    String getProxyHost()
    {
        // Returns "" when no host is stored; in manual mode setProxy copies this value into both
        // proxyHost system properties.
        return conf.getString(PROXY_HOST_CONF_KEY, PROXY_HOST_DEFAULT_VALUE);
    }

    /**
     * Ustawia w mapie konfiguracyjnej nowy adres proxy lub nazwę hosta.
     *
     * @param proxyHost
     */
    public synchronized
    void setProxyHost(String proxyHost)
    {
        // Null becomes "", which keeps the value setProxy later passes to System.setProperty
        // non-null.
        if (proxyHost == null)
        {
            conf.setProperty(PROXY_HOST_CONF_KEY, PROXY_HOST_DEFAULT_VALUE);
        }
        else
        {
            conf.setProperty(PROXY_HOST_CONF_KEY, proxyHost);
        }
    }

    /**
     * Ustawia w mapie konfiguracyjnej hosty, dla których nie należy używać
     * proxy
     *
     */
    public synchronized
    void setProxyNotFor(String hosts)
    {
        // Null becomes "", meaning no host is excluded from the proxy.
        if (hosts == null)
        {
            conf.setProperty(
                PROXY_NOT_FOR_CONF_KEY, PROXY_NOT_FOR_DEFAULT_VALUE);
        }
        else
        {
            conf.setProperty(PROXY_NOT_FOR_CONF_KEY, hosts);
        }
    }

    /**
     * Pobiera hosty, dla których nie należy używać proxy
     *
     */
    public synchronized
    String getProxyNotFor()
    {
        // Returns the raw pattern string that setProxy copies into http.nonProxyHosts and
        // https.nonProxyHosts.
        return conf.getString(
            PROXY_NOT_FOR_CONF_KEY, PROXY_NOT_FOR_DEFAULT_VALUE);
    }

    /**
     * Pobiera z mapy konfiguracyjnej port serwera proxy.
     *
     * @return port port serwera proxy jako ciąg znaków.
     */
    public synchronized
    String getProxyPort()
    {
        // The port is kept as text; it is only handed to the proxyPort system properties and never
        // parsed here.
        return conf.getString(PROXY_PORT_CONF_KEY, PROXY_PORT_DEFAULT_VALUE);
    }

    /**
     * Ustawia w mapie konfiguracyjnej nowy port serwera proxy.
     *
     * @param proxyPort
     */
    public synchronized
    void setProxyPort(String proxyPort)
    {
        // Null becomes "", and no numeric validation takes place.
        if (proxyPort == null)
        {
            conf.setProperty(
                PROXY_PORT_CONF_KEY, PROXY_PORT_DEFAULT_VALUE);
        }
        else
        {
            conf.setProperty(PROXY_PORT_CONF_KEY, proxyPort);
        }
    }

    /**
     * Pobiera z mapy konfiguracyjnej nazwę użytkownika serwera proxy.
     *
     * @return user Nazwa użytkownika serwera proxy.
     */
    public synchronized
    String getProxyUser()
    {
        // Returns "" when no user is stored; the Authenticator installed by setProxy reads it at
        // callback time.
        return conf.getString(PROXY_USER_CONF_KEY, PROXY_USER_DEFAULT_VALUE);
    }

    /**
     * Ustawia w mapie konfiguracyjnej nazwę użytkownika serwera proxy.
     *
     * @param proxyUser Nazwa użytkownika proxy.
     */
    public synchronized
    void setProxyUser(String proxyUser)
    {
        // Null becomes "".
        if (proxyUser == null)
        {
            conf.setProperty(PROXY_USER_CONF_KEY, PROXY_USER_DEFAULT_VALUE);
        }
        else
        {
            conf.setProperty(PROXY_USER_CONF_KEY, proxyUser);
        }
    }

    /**
     * Pobiera z mapy konfiguracyjnej hasło serwera proxy.
     *
     * @return password Hasło serwera proxy.
     */
    public synchronized
    String getProxyPassword()
    {

        // The stored value is the Base64 ciphertext from setProxyPassword; a missing key yields
        // null, which decrypt passes straight through.
        String proxyPassword = conf.getString(PROXY_PASSWORD_CONF_KEY,
                                              PROXY_PASSWORD_DEFAULT_VALUE);

        try
        {
            return decrypt(proxyPassword);
        }
        catch (Exception ex)
        {
            log.error(
                "Błąd podczas deszyfrowania hasła serwera proxy");
            // Any decryption failure returns the null default and logs only a fixed message
            // without the exception, so a password that cannot be decrypted looks the same as no
            // password.
            return PROXY_PASSWORD_DEFAULT_VALUE;
        }
    }

    /**
     * Ustawia w mapie konfiguracyjnej hasło serwera proxy.
     *
     * @param proxyPassword Hasło serwera proxy.
     */
    public synchronized
    void setProxyPassword(String proxyPassword)
    {
        if (proxyPassword == null)
        {
            // Null stores the null default, so the getter then returns null.
            conf.setProperty(
                PROXY_PASSWORD_CONF_KEY, PROXY_PASSWORD_DEFAULT_VALUE);
        }
        else
        {
            try
            {
                // Only the Base64 ciphertext enters the map and the saved file; getProxyPassword
                // reverses it with the same key.
                conf.setProperty(
                    PROXY_PASSWORD_CONF_KEY,
                    encrypt(proxyPassword));
            }
            catch (Exception ex)
            {
                log.error(
                    "Błąd podczas szyfrowania hasła serwera proxy");
                // If encryption fails, the stored password is cleared instead of being kept in
                // plain text.
                conf.setProperty(
                    PROXY_PASSWORD_CONF_KEY, PROXY_PASSWORD_DEFAULT_VALUE);
            }
        }
    }

    /**
     * Pobiera z mapy konfiguracyjnej informację czy proxy jest używane.
     *
     * @return boolean wartość true lub false.
     */
    public synchronized
    Boolean isProxySelected()
    {
        // This is the first switch setProxy checks; when it is false, no proxy is used whatever
        // the automatic flag says.
        return conf.
            getBoolean(PROXY_ISSELECTED_CONF_KEY, PROXY_ISSELECTED_DEFAULT_VALUE);
    }

    /**
     * Ustawia w mapie konfiguracyjnej informację czy używane jest proxy.
     *
     * @param proxySelected wartość true lub false.
     */
    public synchronized
    void setProxySelected(Boolean proxySelected)
    {
        // Null becomes false, which makes setProxy take the no-proxy branch.
        if (proxySelected == null)
        {
            conf.setProperty(
                PROXY_ISSELECTED_CONF_KEY, PROXY_ISSELECTED_DEFAULT_VALUE);
        }
        else
        {
            conf.setProperty(
                PROXY_ISSELECTED_CONF_KEY, proxySelected);
        }
    }

    /**
     * Pobiera z mapy konfiguracyjnej informację czy serwer proxy jest
     * wykrywany automatycznie.
     *
     * @return boolean wartość true lub false.
     */
    public synchronized
    Boolean isAutomaticProxySelected()
    {
        // Only consulted by setProxy when the proxy switch is on; true selects detection instead
        // of the manual host and port.
        return conf.getBoolean(
            PROXY_ISSELECTED_AUTOMATIC_CONF_KEY,
            PROXY_AUTOMATIC_DEFAULT_VALUE);
    }

    /**
     * Ustawia w mapie konfiguracyjnej informację czy serwer proxy jest
     * wykrywany automatycznie.
     *
     * @param automaticProxySelected wartość true lub false.
     */
    public synchronized
    void setAutomaticProxySelected(Boolean automaticProxySelected)
    {
        // Null becomes false, so a used proxy falls back to the manual host and port.
        if (automaticProxySelected == null)
        {
            conf.setProperty(PROXY_ISSELECTED_AUTOMATIC_CONF_KEY,
                             PROXY_AUTOMATIC_DEFAULT_VALUE);
        }
        else
        {
            conf.setProperty(PROXY_ISSELECTED_AUTOMATIC_CONF_KEY,
                             automaticProxySelected);
        }
    }

    /**
     * Ustawia flagę oznaczającą czy serwer proxy wymaga autoryzacji.
     *
     * @param b Wartość boolean.
     */
    public synchronized
    void setProxyNeedAuth(Boolean b)
    {
        // Null becomes false, so setProxy removes any installed Authenticator.
        if (b == null)
        {
            conf.setProperty(PROXY_NEED_AUTH_CONF_KEY,
                             PROXY_NEED_AUTH_DEFAULT_VALUE);
        }
        else
        {
            conf.setProperty(PROXY_NEED_AUTH_CONF_KEY, b);
        }
    }

    /**
     * Sprawdza, czy serwer proxy wymaga autoryzacji.
     *
     * @return Wartość boolean.
     */
    public synchronized
    Boolean getProxyNeedAuth()
    {
        // When true in manual mode, setProxy installs an Authenticator that supplies the stored
        // user and password.
        return conf.
            getBoolean(PROXY_NEED_AUTH_CONF_KEY, PROXY_NEED_AUTH_DEFAULT_VALUE);
    }

    /**
     * Pobiera wybraną formę specyfikacji podpisu z mapy konfiguracyjnej.
     *
     * @return SignFormat forma podpisu (XADES lub ETSI).
     */
    public synchronized
    SignatureUtils.SignFormat getSelectedSigType()
    {
        SignatureUtils.SignFormat type = null;
        final String key = conf.
            getString(SIGN_OPTION_CONF_KEY, SIGN_OPTION_DEFAULT_VALUE);
        // Case-insensitive: xades and XADES both give XADES, while every other value, including
        // typos, gives ETSI.
        if (key.equalsIgnoreCase(SIGN_OPTION_XADES_CONF_VALUE))
        {
            type = SignatureUtils.SignFormat.XADES;
        }
        else
        {
            type = SignatureUtils.SignFormat.ETSI;
        }
        return type;
    }

    /**
     * Ustawia formę specyfikacji podpisu w mapie konfiguracyjnej.
     *
     * @param type Forma podpisu: XADES lub ETSI.
     */
    public synchronized
    void setSelectedSigType(SignatureUtils.SignFormat type)
    {
        String val;
        // Null stores the XADES default.
        if (type == null)
        {
            val = SIGN_OPTION_DEFAULT_VALUE;
        }
        else
        {
            switch (type)
            {
                case XADES:
                    val = SIGN_OPTION_XADES_CONF_VALUE;
                    break;
                case ETSI:
                    val = SIGN_OPTION_ETSI_CONF_VALUE;
                    break;
                default:
                    val = SIGN_OPTION_DEFAULT_VALUE;
                    break;
            }
        }
        // The uppercase constant is stored, so the lenient reading in getSelectedSigType
        // round-trips exactly.
        conf.setProperty(SIGN_OPTION_CONF_KEY, val);
    }

    /**
     * Pobiera typ produkowanego podpisu z mapy konfiguracyjnej.
     *
     * @return SignType typ produkowanego podpisu (Explicit, Implicit,
     * Enveloping, Enveloped, Detached).
     */
    public synchronized
    SignatureUtils.SignType getSigContentType()
    {
        // Missing keys read as EXPLICIT. The comparisons ignore case, so enveloped maps to
        // ENVELOPED, while any unrecognized text such as foo falls to DETACHED rather than to the
        // default.
        final String key = conf.
            getString(SIGN_CONF_KEY, SIGN_EXPLICIT_CONF_VALUE);
        SignatureUtils.SignType value = null;
        if (key.equalsIgnoreCase(
            SIGN_EXPLICIT_CONF_VALUE))
        {
            value = SignatureUtils.SignType.EXPLICIT;
        }
        else if (key.equalsIgnoreCase(
            SIGN_IMPLICIT_CONF_VALUE))
        {
            value = SignatureUtils.SignType.IMPLICIT;
        }
        else if (key.equalsIgnoreCase(
            SIGN_ENVELOPING_CONF_VALUE))
        {
            value = SignatureUtils.SignType.ENVELOPING;
        }
        else if (key.equalsIgnoreCase(
            SIGN_ENVELOPED_CONF_VALUE))
        {
            value = SignatureUtils.SignType.ENVELOPED;
        }
        else
        {
            value = SignatureUtils.SignType.DETACHED;
        }
        return value;
    }

    /**
     * Ustawia w mapie konfiguracyjnej typ podpisu.
     *
     * @param type Typ podpisu: Explicit, Implicit, Enveloping, Enveloped,
     * Detached.
     */
    public synchronized
    void setSigContentType(SignatureUtils.SignType type)
    {
        String value = null;
        // Null stores EXPLICIT, the same value getSigContentType assumes for a missing key.
        if (type == null)
        {
            value = SIGN_EXPLICIT_CONF_VALUE;
        }
        else
        {
            switch (type)
            {
                case IMPLICIT:
                    value = SIGN_IMPLICIT_CONF_VALUE;
                    break;
                case EXPLICIT:
                    value = SIGN_EXPLICIT_CONF_VALUE;
                    break;
                case ENVELOPING:
                    value = SIGN_ENVELOPING_CONF_VALUE;
                    break;
                case ENVELOPED:
                    value = SIGN_ENVELOPED_CONF_VALUE;
                    break;
                case DETACHED:
                    value = SIGN_DETACHED_CONF_VALUE;
                    break;
                default:
                    value = SIGN_EXPLICIT_CONF_VALUE;
                    break;
            }
        }
        // Always one of the five uppercase constants, each of which getSigContentType maps back to
        // the same SignType.
        conf.setProperty(SIGN_CONF_KEY, value);
    }

    /**
     * Pobiera format zapisu podpisu z mapy konfiguracyjnej.
     *
     * @return SignedDataFormat typ formatu (XML lub binarny).
     */
    public synchronized
    SignatureUtils.SignedDataFormat getSigFormat()
    {
        SignatureUtils.SignedDataFormat value = null;
        final String key = conf.getString(SIGN_FORMAT_CONF_KEY, SIGN_FORMAT_DEFAULT_VALUE);
        // A missing key reads as XML; any value other than XML in any case, such as bin, reads as
        // BINARY.
        if (key.equalsIgnoreCase(SIGN_FORMAT_XML_CONF_VALUE))
        {
            value = SignatureUtils.SignedDataFormat.XML;
        }
        else
        {
            value = SignatureUtils.SignedDataFormat.BINARY;
        }
        return value;
    }

    /**
     * Ustawia format zapisu podpisu w mapie konfiguracyjnej.
     *
     * @param format Format zapisu: XML lub binarny.
     */
    public synchronized
    void setSigFormat(SignatureUtils.SignedDataFormat format)
    {
        String value = null;
        // Null stores the XML default.
        if (format == null)
        {
            value = SIGN_FORMAT_DEFAULT_VALUE;
        }
        else
        {
            switch (format)
            {
                case BINARY:
                    value = SIGN_FORMAT_BINARY_CONF_VALUE;
                    break;
                case XML:
                    value = SIGN_FORMAT_XML_CONF_VALUE;
                    break;
                default:
                    value = SIGN_FORMAT_DEFAULT_VALUE;
                    break;
            }
        }
        conf.setProperty(SIGN_FORMAT_CONF_KEY, value);
    }

    /**
     * Ustawia ostatnio używany katalog w mapie konfiguracyjnej.
     *
     * @param path Ścieżka do katalogu.
     */
    public synchronized
    void setLastUsedDir(String path)
    {
        // Null becomes "", so the getter returns an empty path rather than null.
        if (path == null)
        {
            conf.
                setProperty(LAST_DIR_CONF_KEY, LAST_DIR_DEFAULT_VALUE);
        }
        else
        {
            conf.setProperty(LAST_DIR_CONF_KEY, path);
        }
    }

    /**
     * Zwraca ostatnio używany katalog z mapy konfiguracyjnej.
     *
     * @return path Ścieżka do katalogu.
     */
    public synchronized
    String getLastUsedDir()
    {
        // An empty string means no folder has been remembered yet.
        return conf.getString(LAST_DIR_CONF_KEY, LAST_DIR_DEFAULT_VALUE);
    }

    /**
     * Pobiera flagę określającą czy wymagane jest weryfikowanie certyfikatów
     * kwalifikowanych.
     *
     * @return boolean true lub false
     * @see VERIFY_QUALIFIED_REQUIRED_CONF_KEY
     */
    public synchronized
    Boolean isVerifyQualifiedRequired()
    {
        // True unless the file stores false.
        return conf.
            getBoolean(VERIFY_QUALIFIED_REQUIRED_CONF_KEY, VERIFY_QUALIFIED_REQUIRED_DEFAULT_VALUE);
    }

    /**
     * Ustaw flagę określającą czy wymagane jest weryfikowanie certyfikatów
     * kwalifikowanych.
     *
     * @param b Flaga true lub false.
     * @see VERIFY_QUALIFIED_REQUIRED_CONF_KEY
     */
    public synchronized
    void setVerifyQualifiedRequired(Boolean b)
    {
        // Null restores the true default.
        if (b == null)
        {
            conf.setProperty(VERIFY_QUALIFIED_REQUIRED_CONF_KEY, VERIFY_QUALIFIED_REQUIRED_DEFAULT_VALUE);
        }
        else
        {
            conf.setProperty(VERIFY_QUALIFIED_REQUIRED_CONF_KEY, b);
        }
    }

    /**
     * Ustaw wartość określającą czy wymagane jest zapisanie podpisu w miejscu
     * określonym przez użytkownika.
     *
     * @param value wartość przekazywana jako Boolean
     * @see SIGN_SAVE_SIGNATURE_TO_SPECIFIED_LOCATION_KEY
     */
    public void setSaveSignatureToSpecifiedLocation(Boolean value)
    {
        // Null stores false, so signatures are saved in the default place.
        if (value == null)
        {
            conf.
                setProperty(SIGN_SAVE_SIGNATURE_TO_SPECIFIED_LOCATION_KEY,
                            SIGN_SAVE_SIGNATURE_TO_SPECIFIED_LOCATION_DEFAULT_VALUE);
        }
        else
        {
            conf.
                setProperty(SIGN_SAVE_SIGNATURE_TO_SPECIFIED_LOCATION_KEY,
                            value);
        }
    }

    /**
     * Pobierz wartość określającą czy wymagane jest zapisanie podpisu w
     * miejscu określonym przez użytkownika.
     *
     * @return wartość przekazywana jako Boolean
     * @see SIGN_SAVE_SIGNATURE_TO_SPECIFIED_LOCATION_KEY
     */
    public Boolean getSaveSignatureToSpecifiedLocation()
    {
        // False unless the file enables saving to the specified location.
        return conf.
            getBoolean(SIGN_SAVE_SIGNATURE_TO_SPECIFIED_LOCATION_KEY, SIGN_SAVE_SIGNATURE_TO_SPECIFIED_LOCATION_DEFAULT_VALUE);
    }

    /**
     * Ustaw miejsce wybrane przez użytkownika, w którym ma być przechowywany
     * podpisany plik.
     *
     * @param value Ścieżka do pliku podpisanego jako ciąg znaków
     */
    public void setSaveSignatureLocation(String value)
    {
        // Null becomes "", matching the getter's "" fallback.
        if (value == null)
        {
            conf.setProperty(SIGN_SAVE_SIGNATURE_LOCATION_CONF_KEY,
                             "");
        }
        else
        {
            conf.setProperty(SIGN_SAVE_SIGNATURE_LOCATION_CONF_KEY,
                             value);
        }
    }

    /**
     * Ustaw wartość określającą czy plikowi zapisywanemu w miejscu wskazanym
     * przez użytkownika ma zostać dodana data.
     *
     * @param value wartość przekazywana jako Boolean
     * @see SIGN_SAVE_SIGNATURE_TO_SPECIFIED_LOCATION_WITH_DATE_KEY
     */
    public void setSaveSignatureToSpecifiedLocationWithDate(Boolean value)
    {
        // Null restores the true default, so the date is added.
        if (value == null)
        {
            conf.
                setProperty(SIGN_SAVE_SIGNATURE_TO_SPECIFIED_LOCATION_WITH_DATE_KEY,
                            SIGN_SAVE_SIGNATURE_TO_SPECIFIED_LOCATION_WITH_DATE_DEFAULT_VALUE);
        }
        else
        {
            conf.
                setProperty(SIGN_SAVE_SIGNATURE_TO_SPECIFIED_LOCATION_WITH_DATE_KEY,
                            value);
        }
    }

    /**
     * Pobierz wartość określającą czy plikowi zapisywanemu w miejscu wskazanym
     * przez użytkownika ma zostać dodana data.
     *
     * @return wartość przekazywana jako Boolean
     * @see SIGN_SAVE_SIGNATURE_TO_SPECIFIED_LOCATION_WITH_DATE_KEY
     */
    public Boolean getSaveSignatureToSpecifiedLocationWithDate()
    {
        // True unless the file stores false.
        return conf.
            getBoolean(SIGN_SAVE_SIGNATURE_TO_SPECIFIED_LOCATION_WITH_DATE_KEY, SIGN_SAVE_SIGNATURE_TO_SPECIFIED_LOCATION_WITH_DATE_DEFAULT_VALUE);
    }

    /**
     * Pobierz miejsce wybrane przez użytkownika, poza katalogiem domyślnym, w
     * którym ma być przechowywany podpisany plik.
     *
     * @return signatureLocation Ścieżka do pliku podpisanego jako ciąg znaków
     */
    public String getSaveSignatureLocation()
    {
        // Returns "" when no location is stored.
        return conf.getString(SIGN_SAVE_SIGNATURE_LOCATION_CONF_KEY,
                              "");
    }

    /**
     * Pobiera z mapy konfiguracyjnej ustawienie stylu weryfikacji.
     *
     * @return
     */
    public synchronized
    Boolean isVerifyStyle()
    {
        // False is the default verification style.
        return conf.getBoolean(VERIFY_STYLE_CONF_KEY, VERIFY_STYLE_DEFAULT_VALUE);
    }

    /**
     * Ustawia w mapie konfiguracyjnej ustawienie stylu weryfikacji.
     *
     * @param b Zaznaczone na true, niezaznaczone na false.
     */
    public synchronized
    void setVerifyStyle(Boolean b)
    {
        // Null restores the false default.
        if (b == null)
        {
            conf.setProperty(VERIFY_STYLE_CONF_KEY, VERIFY_STYLE_DEFAULT_VALUE);
        }
        else
        {
            conf.setProperty(VERIFY_STYLE_CONF_KEY, b);
        }
    }

    /**
     * Ustaw wartość określająca czy informacje o użytkownikach i operacjach
     * podejmowanych przez nich mają być zapisywane do pliku.
     *
     * @param value wartość przekazywana jako Boolean
     * @see LOGSHISTORY_ISSELECTED_CONF_KEY
     */
    public void setHistoryLogsSelected(Boolean value)
    {
        // Null stores false, turning history logging off.
        if (value == null)
        {
            conf.setProperty(LOGSHISTORY_ISSELECTED_CONF_KEY,
                             LOGSHISTORY_ISSELECTED_DEFAULT_VALUE);
        }
        else
        {
            conf.setProperty(LOGSHISTORY_ISSELECTED_CONF_KEY, value);
        }
    }

    /**
     * Pobierz wartość (zapisaną w pliku konfiguracyjnym) określająca czy
     * informacje o użytkownikach i operacjach podejmowanych przez nich
     * mają być zapisywane do pliku.
     *
     * @return wartość przekazywana jako Boolean
     * @see LOGSHISTORY_ISSELECTED_CONF_KEY
     */
    public Boolean isHistoryLogsSelected()
    {
        // False unless the file enables history logging.
        return conf.
            getBoolean(LOGSHISTORY_ISSELECTED_CONF_KEY, LOGSHISTORY_ISSELECTED_DEFAULT_VALUE);
    }

    /**
     * Ustaw wartość (zapisywaną w pliku konfiguracyjnym) określająca wybraną
     * przez użytkownika ścieżkę do katalogu z historią logów.
     *
     * @param value - wybrana przez użytkownika ścieżka do katalogu
     * @see LOG4J_DIR_KEY
     */
    public void setLog4jDir(String value)
    {
        // Null becomes the empty default path.
        if (value == null)
        {
            conf.setProperty(LOG4J_DIR_KEY,
                             LOG4J_DIR_DEFAULT_VALUE);
        }
        else
        {
            conf.setProperty(LOG4J_DIR_KEY, value);
        }
    }

    /**
     * Pobierz wartość (zapisaną w pliku konfiguracyjnym) określająca wybraną
     * przez użytkownika ścieżkę do katalogu z historią logów.
     *
     * @return value - wybrana przez użytkownika ścieżka do katalogu
     * @see LOG4J_DIR_KEY
     */
    public String getLog4jDir()
    {
        // "" means no folder has been chosen for the log files.
        return conf.getString(LOG4J_DIR_KEY,
                              LOG4J_DIR_DEFAULT_VALUE);
    }

    /**
     * Ustaw wartość (zapisywaną w pliku konfiguracyjnym) reguły domen
     * dla znacznika czasu.
     *
     * @param value wartość przekazywana jako String
     * @see TIMESTAMP_FREE_DOMAIN_RULE_CONF_KEY
     */
    public void setTimestampFreeDomainRule(String value)
    {
        // Null is stored as "" rather than removing the key.
        if (value == null)
        {
            conf.setProperty(TIMESTAMP_FREE_DOMAIN_RULE_CONF_KEY,
                             "");
        }
        else
        {
            conf.setProperty(TIMESTAMP_FREE_DOMAIN_RULE_CONF_KEY,
                             value);
        }
    }

    /**
     * Pobierz wartość (zapisywaną w pliku konfiguracyjnym) reguły domen
     * dla znacznika czasu.
     *
     * @return value wartość przekazywana jako String
     * @see TIMESTAMP_FREE_DOMAIN_RULE_CONF_KEY
     */
    public String getTimestampFreeDomainRule()
    {
        // Returns "" when no rule is stored.
        return conf.getString(TIMESTAMP_FREE_DOMAIN_RULE_CONF_KEY,
                              "");
    }

    /**
     * Ustaw wartość (zapisywaną w pliku konfiguracyjnym) domyślnego typu
     * podpisu pdf.
     *
     * @param value wartość przekazywana jako String
     * @see SIGN_DEFAULT_PADES_CONF_KEY
     */
    public void setDefaultPades(String value)
    {
        // Null is stored as "", so the getter returns "" rather than null.
        if (null == value)
        {
            conf.setProperty(SIGN_DEFAULT_PADES_CONF_KEY, "");
        }
        else
        {
            conf.setProperty(SIGN_DEFAULT_PADES_CONF_KEY, value);
        }
    }

    /**
     * Pobierz wartość (zapisaną w pliku konfiguracyjnym) domyślnego typu
     * podpisu pdf.
     *
     * @see SIGN_DEFAULT_PADES_CONF_KEY
     */
    public String getDefaultPades()
    {
        // Free-form text; "" means no default PDF signature type has been chosen.
        return conf.getString(SIGN_DEFAULT_PADES_CONF_KEY,
                              "");
    }
    
    /**
     * Ustaw wartość (zapisywaną w pliku konfiguracyjnym) określająca adres
     * serwera znacznika czasowego wybranego przez użytkownika.
     *
     * @param value wartość przekazywana jako String
     * @see TIMESTAMP_SELECTED_TSA_ADDRESS_CONF_KEY
     */
    public void setTimestampTsaAddress(String value)
    {
        if (null == value)
        {
            // Unlike most setters here, null is passed to setProperty instead of an empty string,
            // so the getter's null fallback is what callers see afterwards.
            conf.setProperty(TIMESTAMP_SELECTED_TSA_ADDRESS_CONF_KEY, null);
        }
        else
        {
            conf.setProperty(TIMESTAMP_SELECTED_TSA_ADDRESS_CONF_KEY, value);
        }
    }

    /**
     * Pobierz wartość (zapisywaną w pliku konfiguracyjnym) określająca adres
     * aktualnie wybranej przez użytkownika usługi czasu.
     *
     * @return value wartość przekazywana jako String
     * @see TIMESTAMP_SELECTED_TSA_ADDRESS_CONF_KEY
     */
    public String getTimestampTsaAddress()
    {
        // Returns null, not "", when no TSA address is selected.
        return conf.getString(TIMESTAMP_SELECTED_TSA_ADDRESS_CONF_KEY,
                              null);
    }

    /**
     * Pobierz listę adresów serwerów czasu z pliku konfiguracyjnego,
     * uzupełnioną o adresy domyślne, bez duplikatów i pustych wpisów.
     *
     * @return lista adresów
     * @see TIMESTAMP_TSA_ADDRESSES_CONF_KEY
     */
    public List<String> getTimestampTsaAdresses()
    {

        // Entries from the file come first and the bundled defaults are appended after them, so
        // after removeDuplicatesAndEmpties the user's addresses come first in the list. A Vector
        // is used for the merged list.
        List<String> urls = new Vector<>();
        // getStringArray returns every value stored under the multi-valued key.
        String[] arr = conf.getStringArray(TIMESTAMP_TSA_ADDRESSES_CONF_KEY);
        if (arr != null && arr.length > 0)
        {
            urls.addAll(Arrays.asList(arr));
        }
        // The defaults are re-read from the bundled resource on every call, so addresses removed
        // from the file by the user reappear in this list.
        urls.addAll(getDefaultTsaAdresses());
        urls = ListUtils.removeDuplicatesAndEmpties(urls);
        return urls;
    }

    /**
     * Builds a throwaway XMLConfiguration from the bundled DefaultUserConfiguration.xml and
     * returns its TSA address list without touching the user's map. Any configuration or I/O
     * failure is logged and yields an empty list.
     */
    private List<String> getDefaultTsaAdresses()
    {
        try
        {
            XMLConfiguration tmpConf;
            tmpConf = new FileBasedConfigurationBuilder<XMLConfiguration>(XMLConfiguration.class
            )
            .configure(new Parameters().xml())
            .getConfiguration();
            final org.apache.commons.configuration2.io.FileHandler fh
                                                                   = new org.apache.commons.configuration2.io.FileHandler(tmpConf);
            InputStream resourceAsStream = Configuration.class.getClassLoader()
                    .
                    getResourceAsStream(
                            "pl/pelritec/pcja/configuration/DefaultUserConfiguration.xml");
            fh.load(resourceAsStream, encoding);
            IOUtils.closeQuietly(resourceAsStream);
            resourceAsStream = Configuration.class.getClassLoader().
                         getResourceAsStream("pl/pelritec/pcja/configuration/DefaultUserConfiguration.xml");
            tmpConf.read(resourceAsStream);
            IOUtils.closeQuietly(resourceAsStream);
            String[] arr = tmpConf.
                getStringArray(TIMESTAMP_TSA_ADDRESSES_CONF_KEY);
            if (arr != null && arr.length > 0)
            {
                // Arrays.asList gives a fixed-size view; the caller only adds it to another list,
                // so no resizing is needed.
                return Arrays.asList(arr);
            }
        }
        catch (ConfigurationException | IOException ex)
        {
            log.error(
                "Błąd podczas pobierania domyślnej listy serwerów znaczników czasu", ex);
           
        }
        // Collections.EMPTY_LIST is immutable and raw-typed, which is enough for the addAll in
        // getTimestampTsaAdresses.
        return Collections.EMPTY_LIST;
    }

    /**
     * Ustaw wartość (zapisywaną w pliku konfiguracyjnym) określająca listę
     * adresów serwerów czasu. Zapisywanych jest co najwyżej 8 adresów.
     *
     * @param urls lista adresów
     * @see TIMESTAMP_TSA_ADDRESSES_CONF_KEY
     */
    public void setTimestampTsaAdresses(List<String> urls)
    {
        // The returned list must be mutable for the trimming loop below. With 10 distinct
        // addresses the two last ones are removed, leaving the first 8 in their original order.
        urls = ListUtils.removeDuplicatesAndEmpties(urls);
        while (urls.size() > 8)
        {
            urls.remove(urls.size() - 1);
        }
        // The list is stored as a multi-valued property, which getStringArray in
        // getTimestampTsaAdresses reads back as one entry per address.
        conf.setProperty(TIMESTAMP_TSA_ADDRESSES_CONF_KEY, urls);
    }

    /**
     * Pobierz wartość określającą czy zawsze po weryfikacji ma odbywać się
     * eksport podpisanych danych.
     *
     * @return wartość przekazywana jako Boolean
     * @see VERIFY_EXPORT_DATA_AFTER_VERIFY_CONF_KEY
     */
    public Boolean getExportDataAfterVerify()
    {
        // True unless the file stores false.
        return conf.
            getBoolean(VERIFY_EXPORT_DATA_AFTER_VERIFY_CONF_KEY, VERIFY_EXPORT_DATA_AFTER_VERIFY_DEFAULT_VALUE);
    }

    /**
     * Ustaw wartość określającą czy zawsze po weryfikacji ma odbywać się
     * eksport podpisanych danych.
     *
     * @param value wartość przekazywana jako Boolean
     * @see VERIFY_EXPORT_DATA_AFTER_VERIFY_CONF_KEY
     */
    public void setExportDataAfterVerify(Boolean value)
    {
        // Null restores the true default.
        if (value == null)
        {
            conf.
                setProperty(VERIFY_EXPORT_DATA_AFTER_VERIFY_CONF_KEY, VERIFY_EXPORT_DATA_AFTER_VERIFY_DEFAULT_VALUE);
        }
        else
        {
            conf.
                setProperty(VERIFY_EXPORT_DATA_AFTER_VERIFY_CONF_KEY, value);
        }
    }

    /**
     * Pobierz wartość określającą czy eksport podpisanych danych po
     * weryfikacji ma się odbyć w tym samym miejscu co plik podpisany.
     *
     * @return wartość przekazywana jako Boolean
     * @see VERIFY_EXPORT_DATA_TO_SIGNATURE_DIR_CONF_KEY
     */
    public Boolean getExportDataToSignatureDir()
    {
        // True unless the file stores false.
        return conf.
            getBoolean(VERIFY_EXPORT_DATA_TO_SIGNATURE_DIR_CONF_KEY, VERIFY_EXPORT_DATA_TO_SIGNATURE_DIR_DEFAULT_VALUE);
    }

    /**
     * Ustaw wartość określającą czy eksport podpisanych danych po
     * weryfikacji ma się odbyć w tym samym miejscu co plik podpisany.
     *
     * @param value wartość przekazywana jako Boolean
     * @see VERIFY_EXPORT_DATA_TO_SIGNATURE_DIR_CONF_KEY
     */
    public void setExportDataToSignatureDir(Boolean value)
    {
        // Null restores the true default.
        if (value == null)
        {
            conf.
                setProperty(VERIFY_EXPORT_DATA_TO_SIGNATURE_DIR_CONF_KEY, VERIFY_EXPORT_DATA_TO_SIGNATURE_DIR_DEFAULT_VALUE);
        }
        else
        {
            conf.
                setProperty(VERIFY_EXPORT_DATA_TO_SIGNATURE_DIR_CONF_KEY, value);
        }
    }

    /**
     * Pobierz wartość określającą czy po weryfikacji ma odbywać się eksport do
     * katalogu wybranego przez użytkownika.
     *
     * @return wartość przekazywana jako Boolean
     * @see VERIFY_EXPORT_DATA_TO_SELECTED_DIR_CONF_KEY
     */
    public Boolean getExportDataToSelectedDir()
    {
        // False unless the file enables export to a chosen folder.
        return conf.
            getBoolean(VERIFY_EXPORT_DATA_TO_SELECTED_DIR_CONF_KEY, VERIFY_EXPORT_DATA_TO_SELECTED_DIR_DEFAULT_VALUE);
    }

    /**
     * Ustaw wartość określającą czy po weryfikacji ma odbywać się eksport do
     * katalogu wybranego przez użytkownika.
     *
     * @param value wartość przekazywana jako Boolean
     * @see VERIFY_EXPORT_DATA_TO_SELECTED_DIR_CONF_KEY
     */
    public void setExportDataToSelectedDir(Boolean value)
    {
        // Null restores the false default.
        if (value == null)
        {
            conf.
                setProperty(VERIFY_EXPORT_DATA_TO_SELECTED_DIR_CONF_KEY, VERIFY_EXPORT_DATA_TO_SELECTED_DIR_DEFAULT_VALUE);
        }
        else
        {
            conf.
                setProperty(VERIFY_EXPORT_DATA_TO_SELECTED_DIR_CONF_KEY, value);
        }
    }

    /**
     * Ustaw katalog wybrany przez użytkownika, do którego eksportowane są
     * podpisane dane.
     *
     * @param value Ścieżka do katalogu jako ciąg znaków
     */
    public void setExportDataSelectedDir(String value)
    {
        // Null becomes "", matching the getter's empty default.
        if (value == null)
        {
            conf.setProperty(VERIFY_EXPORT_DATA_SELECTED_DIR_CONF_KEY,
                             "");
        }
        else
        {
            conf.setProperty(VERIFY_EXPORT_DATA_SELECTED_DIR_CONF_KEY,
                             value);
        }
    }

    /**
     * Pobierz katalog wybrany przez użytkownika, do którego eksportowane są
     * podpisane dane.
     *
     * @return Ścieżka do katalogu jako ciąg znaków
     */
    public String getExportDataSelectedDir()
    {
        // "" means no export folder has been chosen.
        return conf.
            getString(VERIFY_EXPORT_DATA_SELECTED_DIR_CONF_KEY, VERIFY_EXPORT_DATA_SELECTED_DIR_DEFAULT_VALUE);
    }

    /**
     * Ustaw wartość określającą czy mają być weryfikowane biblioteki jar
     * programu.
     *
     * @param value wartość przekazywana jako Boolean
     * @see VERIFY_JARS_KEY
     */
    public void setVerifyProgramLibJars(Boolean value)
    {
        // Null restores the true default.
        if (value == null)
        {
            conf.setProperty(VERIFY_JARS_KEY, VERIFY_JARS_DAFAULT_VALUE);
        }
        else
        {
            conf.setProperty(VERIFY_JARS_KEY, value);
        }
    }

    /**
     * Pobierz wartość określającą czy mają być weryfikowane biblioteki jar
     * programu.
     *
     * @return wartość przekazywana jako Boolean
     * @see VERIFY_JARS_KEY
     */
    public Boolean getVerifyProgramLibJars()
    {
        // True unless the file stores false.
        return conf.getBoolean(VERIFY_JARS_KEY, VERIFY_JARS_DAFAULT_VALUE);
    }

    /*
     * Ustaw wartość określającą, czy przyciski mają wypełniać obszar
     * zawartości.
     *
     * @param wartość przekazywana jako Boolean
     *
     * @see LOOK_AND_FEEL_BUTTONS_FILL_CONTENT_AREA_CONF_KEY
     */
    public void setButtonsFillContentArea(Boolean value)
    {
        // Null restores the false default.
        if (value == null)
        {
            conf.
                setProperty(LOOK_AND_FEEL_BUTTONS_FILL_CONTENT_AREA_CONF_KEY, LOOK_AND_FEEL_BUTTON_FILL_CONTENT_AREA_DEFAULT_VALUE);
        }
        else
        {
            conf.
                setProperty(LOOK_AND_FEEL_BUTTONS_FILL_CONTENT_AREA_CONF_KEY, value);
        }
    }

    /**
     * False unless the file enables it.
     */
    public Boolean getButtonsFillContentArea()
    {
        return conf.getBoolean(LOOK_AND_FEEL_BUTTONS_FILL_CONTENT_AREA_CONF_KEY,
                               LOOK_AND_FEEL_BUTTON_FILL_CONTENT_AREA_DEFAULT_VALUE);
    }

    /*
     * Pobierz wartość (zapisaną w pliku konfiguracyjnym) określającą czy
     * użytkownik może zmieniać wygląd aplikacji.
     *
     * @return wartość przekazywana jako Boolean
     *
     * @see LOOK_AND_FEEL_ALLOW_CHANGE_KEY
     */
    public Boolean getAllowChangeLookAndFeel()
    {
        // Read-only here: no setter in this class writes the key, so only the file can unlock
        // theme changes.
        return conf.
            getBoolean(LOOK_AND_FEEL_ALLOW_CHANGE_KEY, LOOK_AND_FEEL_ALLOW_CHANGE_DEFAULT_VALUE);
    }

    /*
     * Ustaw wartość (zapisywaną w pliku konfiguracyjnym) określającą czy - w
     * przypadku zamykania aplikacji - użytkownika należy zapytać o potwierdzenie
     * akcji.
     *
     * @param wartość przekazywana jako Boolean
     *
     * @see LOOK_AND_FEEL_CONFIRM_EXIT_KEY
     */
    public void setConfirmExit(Boolean value)
    {
        // Null restores the true default.
        if (value == null)
        {
            conf.
                setProperty(LOOK_AND_FEEL_CONFIRM_EXIT_KEY, LOOK_AND_FEEL_CONFIRM_EXIT_DEFAULT_VALUE);
        }
        else
        {
            conf.
                setProperty(LOOK_AND_FEEL_CONFIRM_EXIT_KEY, value);
        }
    }

    /**
     * Read-only here: no setter in this class writes the key.
     */
    public Boolean isEffectsEnabled()
    {
        return conf.
            getBoolean(LOOK_AND_FEEL_ENABLE_EFFECTS, LOOK_AND_FEEL_ENABLE_EFFECTS_DEFAULT_VALUE);
    }

    /*
     * Pobierz wartość (zapisaną w pliku konfiguracyjnym) określającą czy - w
     * przypadku zamykania aplikacji - użytkownika należy zapytać o potwierdzenie
     * akcji.
     *
     * @return wartość przekazywana jako Boolean
     *
     * @see LOOK_AND_FEEL_CONFIRM_EXIT_KEY
     */
    public Boolean getConfirmExit()
    {
        // True unless the file stores false.
        return conf.
            getBoolean(LOOK_AND_FEEL_CONFIRM_EXIT_KEY, LOOK_AND_FEEL_CONFIRM_EXIT_DEFAULT_VALUE);
    }

    /**
     * Ustaw miejsce wybrane przez użytkownika, w którym ma być przechowywany
     * zaszyfrowany plik.
     *
     * @param value Ścieżka do pliku zaszyfrowanego jako ciąg
     * znaków
     */
    public void setSaveEncryptedLocation(String value)
    {
        // Null becomes "", matching the getter's "" fallback.
        if (value == null)
        {
            conf.setProperty(ENCRYPT_SAVE_ENCRYPTED_LOCATION_CONF_KEY,
                             "");
        }
        else
        {
            conf.setProperty(ENCRYPT_SAVE_ENCRYPTED_LOCATION_CONF_KEY,
                             value);
        }
    }

    /**
     * Pobierz miejsce wybrane przez użytkownika, poza katalogiem domyślnym, w
     * którym ma być przechowywany zaszyfrowany plik.
     *
     * @return saveEncryptedLocation Ścieżka do pliku zaszyfrowanego jako ciąg
     * znaków
     */
    public String getSaveEncryptedLocation()
    {
        // "" means no location outside the default folder has been chosen.
        return conf.
            getString(ENCRYPT_SAVE_ENCRYPTED_LOCATION_CONF_KEY, "");
    }

    /**
     * Ustaw wartość określającą czy wymagane jest zapisanie zaszyfrowanego
     * pliku w miejscu określonym przez użytkownika.
     *
     * @param value wartość przekazywana jako Boolean
     * @see ENCRYPT_SAVE_ENCRYPTED_TO_SPECIFIED_LOCATION_KEY
     */
    public void setSaveEncryptedToSpecifiedLocation(Boolean value)
    {
        // Null restores the false default.
        if (value == null)
        {
            conf.
                setProperty(ENCRYPT_SAVE_ENCRYPTED_TO_SPECIFIED_LOCATION_KEY,
                            ENCRYPT_SAVE_ENCRYPTED_SPECIFIED_LOCATION_DEFAULT_VALUE);
        }
        else
        {
            conf.
                setProperty(ENCRYPT_SAVE_ENCRYPTED_TO_SPECIFIED_LOCATION_KEY,
                            value);
        }
    }

    /**
     * Pobierz wartość określającą czy wymagane jest zapisanie zaszyfrowanego
     * pliku w miejscu określonym przez użytkownika.
     *
     * @return wartość przekazywana jako Boolean
     * @see ENCRYPT_SAVE_ENCRYPTED_TO_SPECIFIED_LOCATION_KEY
     */
    public Boolean getSaveEncryptedToSpecifiedLocation()
    {
        // False unless the file enables it.
        return conf.
            getBoolean(ENCRYPT_SAVE_ENCRYPTED_TO_SPECIFIED_LOCATION_KEY, ENCRYPT_SAVE_ENCRYPTED_SPECIFIED_LOCATION_DEFAULT_VALUE);
    }

    /**
     * Pobiera typ koperty w jaki ma zostać zapisany plik zaszyfrowany.
     *
     * @return EnvelopeType typ koperty (INCLUSIVE lub EXCLUSIVE).
     */
    public synchronized
    EnvelopeUtils.EnvelopeType getEnvelopeType()
    {
        // Comparison ignores case. A missing key, INCLUSIVE and any unrecognized value all give
        // INCLUSIVE; only EXCLUSIVE in some case gives EXCLUSIVE.
        final String key = conf.
            getString(ENCRYPT_CIPHER_ENVELOPE_CONTENT_TYPE_CONF_KEY,
                      ENCRYPT_CIPHER_ENVELOPE_CONTENT_TYPE_DEFAULT_VALUE);
        EnvelopeUtils.EnvelopeType value = null;
        if (key.equalsIgnoreCase(
            ENCRYPT_CIPHER_ENVELOPE_CONTENT_TYPE_INCLUSIVE_CONF_VALUE))
        {
            value = EnvelopeUtils.EnvelopeType.INCLUSIVE;
        }
        else if (key.equalsIgnoreCase(
            ENCRYPT_CIPHER_ENVELOPE_CONTENT_TYPE_EXCLUSIVE_CONF_VALUE))
        {
            value = EnvelopeUtils.EnvelopeType.EXCLUSIVE;
        }
        else
        {
            value = EnvelopeUtils.EnvelopeType.INCLUSIVE;
        }
        return value;
    }

    /**
     * Ustawia typ koperty w mapie konfiguracyjnej.
     *
     * @param type Typ koperty: INCLUSIVE lub EXCLUSIVE.
     */
    public synchronized
    void setEnvelopeType(EnvelopeUtils.EnvelopeType type)
    {
        String value = null;
        // Null stores the INCLUSIVE default.
        if (type == null)
        {
            value = ENCRYPT_CIPHER_ENVELOPE_CONTENT_TYPE_DEFAULT_VALUE;
        }
        else
        {
            switch (type)
            {
                case INCLUSIVE:
                    value = ENCRYPT_CIPHER_ENVELOPE_CONTENT_TYPE_INCLUSIVE_CONF_VALUE;
                    break;
                case EXCLUSIVE:
                    value = ENCRYPT_CIPHER_ENVELOPE_CONTENT_TYPE_EXCLUSIVE_CONF_VALUE;
                    break;
                default:
                    value = ENCRYPT_CIPHER_ENVELOPE_CONTENT_TYPE_DEFAULT_VALUE;
                    break;
            }
        }
        // Always one of the two uppercase constants, which getEnvelopeType maps back exactly.
        conf.setProperty(ENCRYPT_CIPHER_ENVELOPE_CONTENT_TYPE_CONF_KEY,
                         value);
    }

    /**
     * Ustaw miejsce wybrane przez użytkownika, w którym ma być przechowywany
     * oryginalny po odszyfrowaniu plik.
     *
     * @param value Ścieżka do odszyfrowanego pliku jako ciąg
     * znaków
     */
    public void setSaveDecryptedLocation(String value)
    {
        // Null becomes "", matching the getter's "" fallback.
        if (value == null)
        {
            conf.setProperty(DECRYPT_SAVE_DECRYPTED_LOCATION_CONF_KEY,
                             "");
        }
        else
        {
            conf.setProperty(DECRYPT_SAVE_DECRYPTED_LOCATION_CONF_KEY,
                             value);
        }
    }

    /**
     * Pobierz miejsce wybrane przez użytkownika, poza katalogiem domyślnym, w
     * którym ma być przechowywany oryginalny po odszyfrowaniu plik.
     *
     * @return saveDecryptedLocation Ścieżka do odszyfrowanego pliku jako ciąg
     * znaków
     */
    public String getSaveDecryptedLocation()
    {
        // "" means no location outside the default folder has been chosen.
        return conf.
            getString(DECRYPT_SAVE_DECRYPTED_LOCATION_CONF_KEY, "");
    }

    /**
     * Ustaw wartość określającą czy wymagane jest zapisanie oryginalnego pliku
     * po odszyfrowaniu w miejscu określonym przez użytkownika.
     *
     * @param value wartość przekazywana jako Boolean
     * @see DECRYPT_SAVE_DECRYPTED_TO_SPECIFIED_LOCATION_KEY
     */
    public void setSaveDecryptedToSpecifiedLocation(Boolean value)
    {
        // Null restores the false default.
        if (value == null)
        {
            conf.
                setProperty(DECRYPT_SAVE_DECRYPTED_TO_SPECIFIED_LOCATION_KEY,
                            DECRYPT_SAVE_DECRYPTED_TO_SPECIFIED_LOCATION_DEFAULT_VALUE);
        }
        else
        {
            conf.
                setProperty(DECRYPT_SAVE_DECRYPTED_TO_SPECIFIED_LOCATION_KEY,
                            value);
        }
    }

    /**
     * Pobierz wartość określającą czy wymagane jest zapisanie odszyfrowanego
     * pliku w miejscu określonym przez użytkownika.
     *
     * @return wartość przekazywana jako Boolean
     * @see DECRYPT_SAVE_DECRYPTED_TO_SPECIFIED_LOCATION_KEY
     */
    public Boolean getSaveDecryptedToSpecifiedLocation()
    {
        // False unless the file enables it.
        return conf.
            getBoolean(DECRYPT_SAVE_DECRYPTED_TO_SPECIFIED_LOCATION_KEY,
                       DECRYPT_SAVE_DECRYPTED_TO_SPECIFIED_LOCATION_DEFAULT_VALUE);
    }

    /**
     * Null restores the false default.
     */
    public void setLoadCertificatesFromCardToEncrypt(Boolean value)
    {
        if (value == null)
        {
            conf.setProperty(ENCRYPT_LOAD_CERTIFICATES_FROM_CARD_KEY, ENCRYPT_LOAD_CERTIFICATES_FROM_CARD_DEFAULT_VALUE);
        }
        else
        {
            conf.setProperty(ENCRYPT_LOAD_CERTIFICATES_FROM_CARD_KEY, value);
        }
    }

    /**
     * False unless the file enables loading certificates from the card.
     */
    public Boolean getLoadCertificatesFromCardToEncrypt()
    {
        return conf.
            getBoolean(ENCRYPT_LOAD_CERTIFICATES_FROM_CARD_KEY, ENCRYPT_LOAD_CERTIFICATES_FROM_CARD_DEFAULT_VALUE);
    }

    /**
     * Null becomes "", matching the getter's "" fallback.
     */
    public void setSaveTimestampLocation(String value)
    {
        if (value == null)
        {
            conf.setProperty(TIMESTAMP_SAVE_TIMESTAMP_LOCATION_CONF_KEY,
                             "");
        }
        else
        {
            conf.setProperty(TIMESTAMP_SAVE_TIMESTAMP_LOCATION_CONF_KEY,
                             value);
        }
    }

    /**
     * "" means no location for timestamp files has been chosen.
     */
    public String getSaveTimestampLocation()
    {
        return conf.getString(TIMESTAMP_SAVE_TIMESTAMP_LOCATION_CONF_KEY,
                              "");
    }

    /**
     * Null restores the false default.
     */
    public void setSaveTimestampToSpecifiedLocation(Boolean value)
    {
        if (value == null)
        {
            conf.
                setProperty(TIMESTAMP_SAVE_TIMESTAMP_TO_SPECIFIED_LOCATION_KEY,
                            TIMESTAMP_SAVE_TIMESTAMP_TO_SPECIFIED_LOCATION_DEFAULT_VALUE);
        }
        else
        {
            conf.
                setProperty(TIMESTAMP_SAVE_TIMESTAMP_TO_SPECIFIED_LOCATION_KEY,
                            value);
        }
    }

    /**
     * Pobierz wartość określającą czy wymagane jest zapisanie znacznika
     * czasowego w miejscu określonym przez użytkownika.
     *
     * @return wartość przekazywana jako Boolean
     * @see TIMESTAMP_SAVE_TIMESTAMP_TO_SPECIFIED_LOCATION_KEY
     */
    public Boolean getSaveTimestampToSpecifiedLocation()
    {
        // False unless the file enables it.
        return conf.
            getBoolean(TIMESTAMP_SAVE_TIMESTAMP_TO_SPECIFIED_LOCATION_KEY,
                       TIMESTAMP_SAVE_TIMESTAMP_TO_SPECIFIED_LOCATION_DEFAULT_VALUE);
    }

    /**
     * Ustaw wartość określającą czy wymagane jest podpisanie żądania
     * znacznika czasowego.
     *
     * @param value wartość przekazywana jako Boolean
     * @see TIMESTAMP_SIGN_TIMESTAMP_REQUEST_KEY
     */
    public void setSignTimestampRequest(Boolean value)
    {
        // Null restores the false default.
        if (value == null)
        {
            conf.setProperty(TIMESTAMP_SIGN_TIMESTAMP_REQUEST_KEY,
                             TIMESTAMP_SIGN_TIMESTAMP_REQUEST_DEFAULT_VALUE);
        }
        else
        {
            conf.setProperty(TIMESTAMP_SIGN_TIMESTAMP_REQUEST_KEY,
                             value);
        }
    }

    /**
     * False unless the file enables signing of timestamp requests.
     */
    public Boolean getSignTimestampRequest()
    {
        return conf.
            getBoolean(TIMESTAMP_SIGN_TIMESTAMP_REQUEST_KEY, TIMESTAMP_SIGN_TIMESTAMP_REQUEST_DEFAULT_VALUE);
    }

    /**
     * Ustawia w mapie konfiguracyjnej, czy ma być używane PKCS#11.
     *
     * @param value Boolean czy ma być dostępne.
     */
    public void setPkcs11Enabled(Boolean value)
    {
        // Null restores the true default.
        if (value == null)
        {
            conf.
                setProperty(PKCS11_ENABLED_KEY, PKCS11_ENABLED_DAFAULT_VALUE);
        }
        else
        {
            conf.
                setProperty(PKCS11_ENABLED_KEY, value);
        }
    }

    /**
     * Sprawdza czy PKCS#11 powinno być używane. Wartość zwracana z mapy
     * konfiguracyjnej.
     *
     * @return pkcs11Enabled Boolean czy ma być dostępne.
     */
    public Boolean isPkcs11Enabled()
    {
        // True unless the file stores false.
        return conf.getBoolean(PKCS11_ENABLED_KEY, PKCS11_ENABLED_DAFAULT_VALUE);
    }

    /**
     * Ustawia w mapie konfiguracyjnej, czy ma być używane MS CryptoAPI.
     *
     * @param value Boolean czy ma być dostępne.
     */
    public void setMsCryptoApiEnabled(Boolean value)
    {
        // Null restores the true default.
        if (value == null)
        {
            conf.
                setProperty(CAPI_ENABLED_KEY, CAPI_ENABLED_DEFAULT_VALUE);
        }
        else
        {
            conf.
                setProperty(CAPI_ENABLED_KEY, value);
        }
    }

    /**
     * True unless the file stores false.
     */
    public Boolean isMsCryptoApiEnabled()
    {
        return conf.getBoolean(CAPI_ENABLED_KEY, CAPI_ENABLED_DEFAULT_VALUE);
    }

    /**
     * Lazily creates the single instance while holding the class lock, so concurrent first calls
     * build only one. If the constructor throws, instance stays null and the next call tries again
     * from scratch.
     */
    public static synchronized
    Configuration getInstance() throws ConfigurationException
    {
        if (null == instance)
        {
            instance = new Configuration();
        }
        return instance;
    }

    /**
     * Null restores the false default.
     */
    public void setDrawingAllowed(Boolean value)
    {
        if (value == null)
        {
            conf.setProperty(LOOK_AND_FEEL_ALLOW_DRAWING_KEY,
                             LOOK_AND_FEEL_ALLOW_DRAWING_DEFAULT_VALUE);
        }
        else
        {
            conf.setProperty(LOOK_AND_FEEL_ALLOW_DRAWING_KEY, value);
        }
    }

    /**
     * False unless the file enables drawing.
     */
    public Boolean isDrawingAllowed()
    {
        return conf.
            getBoolean(LOOK_AND_FEEL_ALLOW_DRAWING_KEY, LOOK_AND_FEEL_ALLOW_DRAWING_DEFAULT_VALUE);
    }

    /**
     * Compares the stored text with each constant's name, ignoring case, so once_per_week gives
     * ONCE_PER_WEEK. A missing, empty or unknown value gives ONCE_PER_DAY, which is also the
     * default. The localized label from toString would not match here.
     */
    public UpdateCheckPeriod getUpdateCheckPeriod()
    {
        String periodString = conf.
            getString(UPDATE_CHECK_PERIOD_KEY, UPDATE_CHECK_PERIOD_DEFAULT_VALUE);
        if (UpdateCheckPeriod.NEVER.name().equalsIgnoreCase(periodString))
        {
            return UpdateCheckPeriod.NEVER;
        }
        if (UpdateCheckPeriod.ONCE_PER_MONTH.name().
            equalsIgnoreCase(periodString))
        {
            return UpdateCheckPeriod.ONCE_PER_MONTH;
        }
        if (UpdateCheckPeriod.ONCE_PER_WEEK.name().equalsIgnoreCase(periodString))
        {
            return UpdateCheckPeriod.ONCE_PER_WEEK;
        }
        return UpdateCheckPeriod.ONCE_PER_DAY;
    }

    public void setUpdateCheckPeriod(UpdateCheckPeriod value)
    {
        if (value == null)
        {
            conf.setProperty(UPDATE_CHECK_PERIOD_KEY, UPDATE_CHECK_PERIOD_DEFAULT_VALUE);
        }
        else
        {
            // name is stored rather than toString because toString returns the localized label,
            // which getUpdateCheckPeriod could not map back.
            conf.setProperty(UPDATE_CHECK_PERIOD_KEY, value.name());
        }
    }

    public Date getLastUpdateCheck()
    {
        // getLong with a Long default returns null when the key is missing; a negative value is
        // also treated as never, so -1 gives null.
        final Long lastCheckLong = conf.
            getLong(UPDATE_LAST_CHECK_KEY, UPDATE_LAST_CHECK_DEFAULT_VALUE);
        if (lastCheckLong == null || lastCheckLong < 0)
        {
            return null;
        }
        else
        {
            return new Date(lastCheckLong);
        }
    }

    public void setLastUpdateCheck(Date value)
    {
        if (value == null)
        {
            conf.setProperty(UPDATE_LAST_CHECK_KEY, UPDATE_LAST_CHECK_DEFAULT_VALUE);
        }
        else
        {
            // Stored as epoch milliseconds, which getLastUpdateCheck turns back into a Date.
            conf.setProperty(UPDATE_LAST_CHECK_KEY, value.getTime());
        }
    }

    /**
     * Comes from the application configuration, not from the user's file, so setters here cannot
     * change it.
     */
    public String getUpdateServerAddress()
    {
        return appConf.getUpdateServerAddress();
    }

    public String getHistoryLogsFile()
    {
        // Looks only in user.home, even on Windows where the configuration itself lives under
        // APPDATA.
        final String dir = System.getProperty("user.home", ".");
        final File fileLogs = new File(dir, appConf.getHistoryLogsFileName());
        // The path is returned only when the file already exists; otherwise an error is logged and
        // "" is returned, so callers must treat "" as no file.
        if (fileLogs.exists())
        {
            return fileLogs.toString();
        }
        else
        {
            log.error(
                "Nie znaleziono pliku " + fileLogs.toString());//NOI18N
            return "";
        }
    }

    public String getHelpPanelXmlUrl()
    {
        // Taken from the application configuration; the user's file does not affect it.
        return appConf.getHelpPanelXmlUrl();
    }

    public Date getLastDownloadDate()
    {
        // Same decoding as getLastUpdateCheck: missing or negative values give null.
        final Long lastDownloadLong = conf.
            getLong(DOWNLOAD_LAST_DATE_KEY, DOWNLOAD_LAST_DATE_DEFAULT_VALUE);
        if (lastDownloadLong == null || lastDownloadLong < 0)
        {
            return null;
        }
        else
        {
            return new Date(lastDownloadLong);
        }
    }

    public void setLastDownloadDate(Date value)
    {
        if (value == null)
        {
            conf.setProperty(DOWNLOAD_LAST_DATE_KEY, DOWNLOAD_LAST_DATE_DEFAULT_VALUE);
        }
        else
        {
            // Stored as epoch milliseconds.
            conf.setProperty(DOWNLOAD_LAST_DATE_KEY, value.getTime());
        }
    }

    /**
     * Stores the certificate as Base64 text of its DER encoding; getEncoded throws
     * CertificateEncodingException if the certificate cannot be encoded. Null stores the null
     * default, which the getter reads as no certificate.
     */
    public void setDefaultSignCertificate(X509Certificate cert) throws
        IOException, CertificateEncodingException
    {
        if (cert == null)
        {
            conf.setProperty(SIGN_DEFAULT_SIGN_CERTIFICATE_KEY,
                             SIGN_DEFAULT_SIGN_CERTIFICATE_DEFAULT_VALUE);
        }
        else
        {
            conf.setProperty(SIGN_DEFAULT_SIGN_CERTIFICATE_KEY,
                             Base64.encode(cert.getEncoded()));
        }
    }

    public X509Certificate getDefaultSignCertificate() throws IOException,
                                                              CertificateException
    {
        final String certString
                     = conf.getString(SIGN_DEFAULT_SIGN_CERTIFICATE_KEY,
                                      SIGN_DEFAULT_SIGN_CERTIFICATE_DEFAULT_VALUE);
        // A blank or missing value gives null without parsing.
        if (StringUtils.isNotBlank(certString))
        {
            final byte[] certBytes = Base64.decode(certString);
            // The text is Base64-decoded back to DER and parsed by the JDK's X.509 certificate
            // factory; bytes that are not a certificate raise CertificateException.
            return (X509Certificate) CertificateFactory.getInstance("X509").
                generateCertificate(
                    new ByteArrayInputStream(certBytes));
        }
        return null;
    }

    public void setUseDefaultSignCertificate(Boolean value)
    {
        // Null restores true. The value is written to the use attribute of the certificate
        // element, not to its text.
        if (value == null)
        {
            conf.setProperty(SIGN_USE_DEFAULT_SIGN_CERTIFICATE_KEY,
                             SIGN_USE_DEFAULT_SIGN_CERTIFICATE_DEFAULT_VALUE);
        }
        else
        {
            conf.setProperty(SIGN_USE_DEFAULT_SIGN_CERTIFICATE_KEY,
                             value);
        }
    }

    public Boolean isUseDefaultSignCertificate()
    {
        // Reads the use attribute; true when the attribute is absent.
        return conf.
            getBoolean(SIGN_USE_DEFAULT_SIGN_CERTIFICATE_KEY, SIGN_USE_DEFAULT_SIGN_CERTIFICATE_DEFAULT_VALUE);
    }

    /**
     * Same Base64 DER storage as the default signing certificate, under the timestamp key.
     */
    public void setDefaultTimestampCertificate(X509Certificate cert) throws
        IOException, CertificateEncodingException
    {
        if (cert == null)
        {
            conf.setProperty(TIMESTAMP_DEFAULT_TIMESTAMP_CERTIFICATE_KEY,
                             TIMESTAMP_DEFAULT_TIMESTAMP_CERTIFICATE_DEFAULT_VALUE);
        }
        else
        {
            conf.setProperty(TIMESTAMP_DEFAULT_TIMESTAMP_CERTIFICATE_KEY,
                             Base64.encode(cert.getEncoded()));
        }
    }

    public X509Certificate getDefaultTimestampCertificate()
        throws IOException, CertificateException
    {
        final String certString = conf.
            getString(TIMESTAMP_DEFAULT_TIMESTAMP_CERTIFICATE_KEY,
                      TIMESTAMP_DEFAULT_TIMESTAMP_CERTIFICATE_DEFAULT_VALUE);
        // Blank or missing gives null; otherwise the same decode and parse as
        // getDefaultSignCertificate.
        if (StringUtils.isNotBlank(certString))
        {
            final byte[] certBytes = Base64.decode(certString);
            return (X509Certificate) CertificateFactory.getInstance("X509").
                generateCertificate(
                    new ByteArrayInputStream(certBytes));
        }
        return null;
    }

    public void setAskForSignReason(Boolean value)
    {
        // Null restores the false default.
        if (value == null)
        {
            conf.setProperty(SIGN_ASK_FOR_SIGN_REASON_KEY,
                             SIGN_ASK_FOR_SIGN_REASON_DEFAULT_VALUE);
        }
        else
        {
            conf.setProperty(SIGN_ASK_FOR_SIGN_REASON_KEY, value);
        }
    }

    public Boolean isAskForSignReason()
    {
        // False unless the file enables it.
        return conf.
            getBoolean(SIGN_ASK_FOR_SIGN_REASON_KEY, SIGN_ASK_FOR_SIGN_REASON_DEFAULT_VALUE);
    }

    public void setCheckValidCertificateStatus(Boolean value)
    {
        // Null restores the true default.
        if (value == null)
        {
            conf.setProperty(SIGN_CHECK_VALID_CERTIFICATE_STATUS_KEY,
                             SIGN_CHECK_VALID_CERTIFICATE_STATUS_DEFAULT_VALUE);
        }
        else
        {
            conf.setProperty(SIGN_CHECK_VALID_CERTIFICATE_STATUS_KEY,
                             value);
        }
    }

    public Boolean isCheckValidCertificateStatus()
    {
        // True unless the file stores false.
        return conf.
            getBoolean(SIGN_CHECK_VALID_CERTIFICATE_STATUS_KEY, SIGN_CHECK_VALID_CERTIFICATE_STATUS_DEFAULT_VALUE);
    }

    public void setDisableCardReadersWithPINPAD(Boolean value)
    {
        // Null restores the true default.
        if (value == null)
        {
            conf.setProperty(SIGN_DISABLE_CARD_READERS_WITH_PINPAD_KEY,
                             SIGN_DISABLE_CARD_READERS_WITH_PINPAD_DEFAULT_VALUE);
        }
        else
        {
            conf.setProperty(SIGN_DISABLE_CARD_READERS_WITH_PINPAD_KEY,
                             value);
        }
    }

    public Boolean isDisableCardReadersWithPINPAD()
    {
        // True unless the file stores false.
        return conf.
            getBoolean(SIGN_DISABLE_CARD_READERS_WITH_PINPAD_KEY, SIGN_DISABLE_CARD_READERS_WITH_PINPAD_DEFAULT_VALUE);
    }

    public List<String> getSystemDefinedSignReasons()
    {
        // Returns the shared fixed-size list, whose first entry is an empty string. It is built
        // from Arrays.asList, so callers cannot add to it or remove from it.
        return SIGN_DEFAULT_DEFINED_SIGN_REASON_LIST;
    }

    public boolean isSystemDefinedSignReason(String signReason)
    {
        if (signReason == null)
        {
            return false;
        }
        // Matching uses equals, so the empty string counts as system-defined because the preset
        // list starts with "".
        return SIGN_DEFAULT_DEFINED_SIGN_REASON_LIST.contains(signReason);
    }

    public List<Object> getUserDefinedSignReasons()
    {
        // Elements come back as Object; with no stored reasons this is the immutable empty
        // default, so callers must copy before changing it.
        return conf.getList(SIGN_DEFINED_SIGN_REASON_LIST_KEY,
                            SIGN_DEFINED_SIGN_REASON_LIST_DEFAULT_VALUE);
    }

    public boolean isUserDefinedSignReason(String signReason)
    {
        if (signReason == null)
        {
            return false;
        }
        final List<Object> signRes = getUserDefinedSignReasons();
        // Exact, case-sensitive comparison against the stored entries.
        return signRes.contains(signReason);
    }

    /**
     * Blank text and preset reasons are ignored, as are exact duplicates. A new reason is appended
     * at the end of a copied list, and the whole list is written back as a multi-valued property.
     * Adding documentApproved twice leaves one entry.
     */
    public void addUSerDefinedSignReason(String newDefinedSignReason)
    {
        if (StringUtils.isBlank(newDefinedSignReason))
        {
            return;
        }
        if (isSystemDefinedSignReason(newDefinedSignReason))
        {
            return;
        }
        // The stored list is copied into a new ArrayList because getList may return the immutable
        // empty default.
        final List<Object> definedSignReasons = new ArrayList<>(conf.
                                                                getList(
                                                                SIGN_DEFINED_SIGN_REASON_LIST_KEY,
                                                                SIGN_DEFINED_SIGN_REASON_LIST_DEFAULT_VALUE));
        if (definedSignReasons.contains(newDefinedSignReason))
        {
            return;
        }
        definedSignReasons.add(newDefinedSignReason);
        conf.setProperty(SIGN_DEFINED_SIGN_REASON_LIST_KEY,
                         definedSignReasons);
    }

    /**
     * Blank text, preset reasons and reasons that are not stored are ignored. Otherwise the first
     * exact match is removed from a copy and the shortened list is written back.
     */
    public void removeUserDefinedSignReason(String definedSignReason)
    {
        if (StringUtils.isBlank(definedSignReason))
        {
            return;
        }
        if (isSystemDefinedSignReason(definedSignReason))
        {
            return;
        }
        final List<Object> definedSignReasons = new ArrayList<>(conf.getList(
                                                                SIGN_DEFINED_SIGN_REASON_LIST_KEY,
                                                                SIGN_DEFINED_SIGN_REASON_LIST_DEFAULT_VALUE));
        if (!definedSignReasons.contains(definedSignReason))
        {
            return;
        }
        // List.remove(Object) removes only the first equal element; duplicates cannot occur
        // through addUSerDefinedSignReason, which refuses them.
        definedSignReasons.remove(definedSignReason);
        conf.setProperty(SIGN_DEFINED_SIGN_REASON_LIST_KEY,
                         definedSignReasons);
    }

    /**
     * Same Base64 DER storage as the signing certificates, under the cipher key.
     */
    public void setCipherUserCertificate(X509Certificate cert) throws
        IOException, CertificateEncodingException
    {
        if (cert == null)
        {
            conf.setProperty(ENCRYPT_CIPHER_USER_CERTIFICATE_KEY,
                             ENCRYPT_CIPHER_USER_CERTIFICATE_DEFAULT_VALUE);
        }
        else
        {
            conf.setProperty(ENCRYPT_CIPHER_USER_CERTIFICATE_KEY,
                             Base64.encode(cert.getEncoded()));
        }
    }

    public X509Certificate getCipherUserCertificate() throws IOException,
                                                             CertificateException
    {
        final String certString
                     = conf.getString(ENCRYPT_CIPHER_USER_CERTIFICATE_KEY,
                                      ENCRYPT_CIPHER_USER_CERTIFICATE_DEFAULT_VALUE);
        // Blank or missing gives null; otherwise the decoded DER bytes are parsed as an X.509
        // certificate.
        if (StringUtils.isNotBlank(certString))
        {
            final byte[] certBytes = Base64.decode(certString);
            return (X509Certificate) CertificateFactory.getInstance("X509").
                generateCertificate(
                    new ByteArrayInputStream(certBytes));
        }
        return null;
    }

    public void setEncryptUsingLdapServer(Boolean value)
    {
        // Null restores the false default.
        if (value == null)
        {
            conf.setProperty(ENCRYPT_USE_CERTIFICATES_FROM_LDAP_KEY,
                             ENCRYPT_USE_CERTIFICATES_FROM_LDAP_DEFAULT_VALUE);
        }
        else
        {
            conf.setProperty(ENCRYPT_USE_CERTIFICATES_FROM_LDAP_KEY,
                             value);
        }
    }

    public Boolean isEncryptUsingLdapServer()
    {
        // False unless the file enables LDAP lookup; getEncryptionLDAPServerConfiguration returns
        // a configuration only when this is true.
        return conf.
            getBoolean(ENCRYPT_USE_CERTIFICATES_FROM_LDAP_KEY, ENCRYPT_USE_CERTIFICATES_FROM_LDAP_DEFAULT_VALUE);
    }

    public void setEncryptionLDAPServerConfiguration(
        MultiCertificateSelectionPanel.LDAPConfiguration ldapConf)
    {
        if (ldapConf == null)
        {
            ldapConf = ENCRYPT_LDAP_SERVER_CONFIGURATION_DEFAULT_VALUE;
            // The four keys are removed rather than set to null, so the getter falls back to null
            // names and port -1.
            conf.clearProperty(ENCRYPT_LDAP_SERVER_NAME_KEY);
            conf.clearProperty(ENCRYPT_LDAP_SERVER_HOSTNAME_KEY);
            conf.clearProperty(ENCRYPT_LDAP_SERVER_PORT_KEY);
            conf.clearProperty(ENCRYPT_LDAP_SERVER_BASEDN_KEY);
            return;
        }
        
        // All four parts are written together; a later null argument clears all four again.
        conf.setProperty(ENCRYPT_LDAP_SERVER_NAME_KEY,
                         ldapConf.getVisibleName());
        conf.setProperty(ENCRYPT_LDAP_SERVER_HOSTNAME_KEY,
                         ldapConf.getHostname());
        conf.setProperty(ENCRYPT_LDAP_SERVER_PORT_KEY,
                         ldapConf.getPort());
        conf.setProperty(ENCRYPT_LDAP_SERVER_BASEDN_KEY,
                         ldapConf.getBaseDN());
    }

    public MultiCertificateSelectionPanel.LDAPConfiguration getEncryptionLDAPServerConfiguration()
    {
        final String name = conf.getString(ENCRYPT_LDAP_SERVER_NAME_KEY, null);
        final String hostname = conf.
            getString(ENCRYPT_LDAP_SERVER_HOSTNAME_KEY, null);
        // A missing port reads as -1, which is passed as is to the LDAPConfiguration constructor.
        final int port = conf.
            getInt(ENCRYPT_LDAP_SERVER_PORT_KEY, -1);
        final String baseDN = conf.
            getString(ENCRYPT_LDAP_SERVER_BASEDN_KEY, null);
        
        MultiCertificateSelectionPanel.LDAPConfiguration ldapConfig = null;
        
        // The stored server values are used only while the LDAP flag is on; with it off, the
        // method returns the null default even when all four keys are set.
        if (isEncryptUsingLdapServer())
        {
            try
            {
                return new MultiCertificateSelectionPanel.LDAPConfiguration(name, hostname, port, baseDN);
            }
            catch (Exception ex)
            {
                // Any exception from building the configuration is logged as a warning with its
                // message only, and the method then returns the null default.
                log.warn(
                    "Błąd podczas pobierania konfiguracji serwera LDAP (\"" + ex.
                    getMessage()
                    + "\"). Zostanie zwrócona pusta konfiguracja.");
            }
        }
        if (ldapConfig != null)
        {
            return ldapConfig;
        }
        // Null is returned when LDAP use is off or the stored values could not be turned into a
        // configuration.
        return ENCRYPT_LDAP_SERVER_CONFIGURATION_DEFAULT_VALUE;
    }
    /**
     * Zwraca wartość czy w oknie wybrania certyfikatu kwalifikowane certyfikaty
     * powinny być domyślnie zaznaczane.
     *
     * @return wartość kwalifikowalności.
     * @see
     * SIGN_CERTIFICATE_SELECTION_SHOW_QUALIFIED_SELECTED_KEY
     */
    public Boolean isShowQualifiedWhenSigningSelected()
    {
        // True unless the file stores false.
        return conf.
            getBoolean(SIGN_CERTIFICATE_SELECTION_SHOW_QUALIFIED_SELECTED_KEY, SIGN_CERTIFICATE_SELECTION_SHOW_QUALIFIED_SELECTED_DEFAULT_VALUE);
    }

    /**
     * Ustawia wartość czy w oknie wybrania certyfikatu kwalifikowane certyfikaty
     * powinny być domyślnie zaznaczane.
     *
     * @param value wartość kwalifikowalności.
     * @see
     * SIGN_CERTIFICATE_SELECTION_SHOW_QUALIFIED_SELECTED_KEY
     */
    public void setShowQualifiedWhenSigningSelected(Boolean value)
    {
        // Null restores the true default.
        if (value == null)
        {
            conf.
                setProperty(SIGN_CERTIFICATE_SELECTION_SHOW_QUALIFIED_SELECTED_KEY, SIGN_CERTIFICATE_SELECTION_SHOW_QUALIFIED_SELECTED_DEFAULT_VALUE);
        }
        else
        {
            conf.
                setProperty(SIGN_CERTIFICATE_SELECTION_SHOW_QUALIFIED_SELECTED_KEY, value);
        }
    }

    public CommitmentTypeIndication getSignCommitmentTypeIndication()
    {
        // A missing key gives null and no lookup happens.
        final String value = conf.getString(SIGN_COMMITMENT_TYPE_INDICATION_KEY,
                                            SIGN_COMMITMENT_TYPE_INDICATION_DEFAULT_VALUE);
        CommitmentTypeIndication indication = null;
        if (value != null)
        {
            try
            {
                // valueOf needs the exact constant name, such as PROOF_OF_ORIGIN; other text,
                // including a different case, is logged and gives null.
                indication = CommitmentTypeIndication.valueOf(value);
            }
            catch (IllegalArgumentException ex)
            {
                log.error(
                    "Nie odnaleziono CommitmentTypeIndication odpowiadającego nazwie: " + value,
                    ex);
            }
        }
        return indication;
    }

    public SignatureAlgorithmType getSignatureAlgorithmType()
    {
        final String value = conf.
            getString(SIGNATURE_ALGORITHM_TYPE_KEY,
                      SignatureAlgorithmType.SHA_256.
                      toString());
        // SHA_256 is the starting value, so missing, legacy and unknown values all end up as
        // SHA_256.
        SignatureAlgorithmType type = SignatureAlgorithmType.SHA_256;
        if (value != null)
        {
            // dawna wartość SHA_1 jest zastępowana przez SHA_256
            if (value.equals("SHA_1"))
            {
                // The stored value SHA_1 is read as SHA_256 without being rewritten, so the file
                // keeps SHA_1 until setSignatureAlgorithmType saves a new value.
                type = SignatureAlgorithmType.SHA_256;
            }
            else
            {
                try
                {
                    // Any other unknown name, such as SHA_512, is logged as an error and leaves
                    // SHA_256 in place.
                    type = SignatureAlgorithmType.valueOf(value);
                }
                catch (final IllegalArgumentException ex)
                {
                    log.error(
                        "Nie odnaleziono SignatureAlgorithmType odpowiadającego nazwie: " + value,
                        ex);
                }
            }
        }
        return type;
    }

    public void setSignCommitmentTypeIndication(
        CommitmentTypeIndication value)
    {
        if (value == null)
        {
            conf.setProperty(SIGN_COMMITMENT_TYPE_INDICATION_KEY,
                             SIGN_COMMITMENT_TYPE_INDICATION_DEFAULT_VALUE);
        }
        else
        {
            // The enum does not override toString, so the constant name is stored and valueOf in
            // the getter reads it back exactly.
            conf.setProperty(SIGN_COMMITMENT_TYPE_INDICATION_KEY,
                             value.toString());
        }
    }

    public void setSignatureAlgorithmType(SignatureAlgorithmType value)
    {
        if (value == null)
        {
            conf.setProperty(SIGNATURE_ALGORITHM_TYPE_KEY,
                             SIGNATURE_ALGORITHM_TYPE_DEFAULT_VALUE);
        }
        else
        {
            // Stores the constant name, currently only SHA_256.
            conf.setProperty(SIGNATURE_ALGORITHM_TYPE_KEY,
                             value.toString());
        }
    }

    public SignatureUtils.VerifyType getSignSelectedVerifyType()
    {
        // The stored text is parsed with VerifyType.valueOf; a missing key uses the BES default's
        // toString as input.
        final String value = conf.getString(SIGN_SELECTED_VERIFY_TYPE_KEY,
                                            SIGN_SELECTED_VERIFY_TYPE_DEFAULT_VALUE.
                                            toString());
        try
        {
            return SignatureUtils.VerifyType.valueOf(value);
        }
        catch (IllegalArgumentException ex)
        {
            log.
                warn("Niepoprawna wartość wybranego ValidationDataFormat dla podpisu: " + value, ex);
            // Unparsable text is logged as a warning and replaced by BES; the bad value stays in
            // the file.
            return SIGN_SELECTED_VERIFY_TYPE_DEFAULT_VALUE;
        }
    }

    public void setSignSelectedVerifyType(SignatureUtils.VerifyType value)
    {
        if (value == null)
        {
            conf.setProperty(SIGN_SELECTED_VERIFY_TYPE_KEY,
                             SIGN_SELECTED_VERIFY_TYPE_DEFAULT_VALUE);
        }
        else
        {
            // Stored as the constant's toString, which the getter feeds to valueOf.
            conf.setProperty(SIGN_SELECTED_VERIFY_TYPE_KEY,
                             value.toString());
        }
    }

    public SignatureUtils.VerifyType getVerifySelectedVerifyType()
    {
        // Same lenient parsing as the signing variant, under the verification key.
        final String value = conf.getString(VERIFY_SELECTED_VERIFY_TYPE_KEY,
                                            VERIFY_SELECTED_VERIFY_TYPE_DEFAULT_VALUE.
                                            toString());
        try
        {
            return SignatureUtils.VerifyType.valueOf(value);
        }
        catch (IllegalArgumentException ex)
        {
            log.
                warn("Niepoprawna wartość wybranego ValidationDataFormat dla weryfikacji: " + value, ex);
            // Unparsable text is logged as a warning and gives BES.
            return VERIFY_SELECTED_VERIFY_TYPE_DEFAULT_VALUE;
        }
    }

    public void setVerifySelectedVerifyType(SignatureUtils.VerifyType value)
    {
        if (value == null)
        {
            conf.setProperty(VERIFY_SELECTED_VERIFY_TYPE_KEY,
                             VERIFY_SELECTED_VERIFY_TYPE_DEFAULT_VALUE);
        }
        else
        {
            // Stored as the constant's toString, read back with valueOf.
            conf.setProperty(VERIFY_SELECTED_VERIFY_TYPE_KEY,
                             value.toString());
        }
    }

    public void setEnvelopedSignAllowed(Boolean value)
    {
        // Null restores the false default.
        if (value == null)
        {
            conf.
                setProperty(SIGN_ENVELOPED_SIGN_ALLOWED_KEY, SIGN_ENVELOPED_SIGN_ALLOWED_DEFAULT_VALUE);
        }
        else
        {
            conf.
                setProperty(SIGN_ENVELOPED_SIGN_ALLOWED_KEY, value);
        }
    }

    public Boolean isEnvelopedSignAllowed()
    {
        // False unless the file enables enveloped signing.
        return conf.
            getBoolean(SIGN_ENVELOPED_SIGN_ALLOWED_KEY, SIGN_ENVELOPED_SIGN_ALLOWED_DEFAULT_VALUE);
    }

    public void setEnvelopedSignEkrsAllowed(Boolean value)
    {
        // Null restores the false default.
        if (value == null)
        {
            conf.setProperty(SIGN_ENVELOPED_SIGN_EKRS_ALLOWED_KEY,
                             SIGN_ENVELOPED_SIGN_EKRS_ALLOWED_DEFAULT_VALUE);
        }
        else
        {
            conf.setProperty(SIGN_ENVELOPED_SIGN_EKRS_ALLOWED_KEY,
                             value);
        }
    }

    public Boolean isEnvelopedSignEkrsAllowed()
    {
        // False unless the file enables it.
        return conf.
            getBoolean(SIGN_ENVELOPED_SIGN_EKRS_ALLOWED_KEY, SIGN_ENVELOPED_SIGN_EKRS_ALLOWED_DEFAULT_VALUE);
    }

    public void setSignJpkAllowed(Boolean value)
    {
        // Null restores the false default.
        if (value == null)
        {
            conf.setProperty(SIGN_JPK_ALLOWED_KEY,
                             SIGN_JPK_ALLOWED_DEFAULT_VALUE);
        }
        else
        {
            conf.setProperty(SIGN_JPK_ALLOWED_KEY, value);
        }
    }

    public Boolean isSignJpkAllowed()
    {
        // False unless the file enables it.
        return conf.
            getBoolean(SIGN_JPK_ALLOWED_KEY, SIGN_JPK_ALLOWED_DEFAULT_VALUE);
    }

    public void setUseEnhancedEnvelopedTransformEnabled(Boolean value)
    {
        // Null restores the true default.
        if (value == null)
        {
            conf.
                setProperty(SIGN_ENVELOPED_USE_ENHANCED_TRANSFORM_KEY,
                            SIGN_ENVELOPED_USE_ENHANCED_TRANSFORM_DEFAULT_VALUE);
        }
        else
        {
            conf.
                setProperty(SIGN_ENVELOPED_USE_ENHANCED_TRANSFORM_KEY,
                            value);
        }
    }

    public Boolean isUseEnhancedEnvelopedTransformEnabled()
    {
        // True unless the file stores false.
        return conf.
            getBoolean(SIGN_ENVELOPED_USE_ENHANCED_TRANSFORM_KEY, SIGN_ENVELOPED_USE_ENHANCED_TRANSFORM_DEFAULT_VALUE);
    }

    public void setPdfSignAllowed(Boolean value)
    {
        // Null restores the false default.
        if (value == null)
        {
            conf.
                setProperty(SIGN_PDF_SIGN_ALLOWED_KEY, SIGN_PDF_SIGN_ALLOWED_DEFAULT_VALUE);
        }
        else
        {
            conf.
                setProperty(SIGN_PDF_SIGN_ALLOWED_KEY, value);
        }
    }

    public Boolean isPdfSignAllowed()
    {
        // False unless the file enables PDF signing.
        return conf.
            getBoolean(SIGN_PDF_SIGN_ALLOWED_KEY, SIGN_PDF_SIGN_ALLOWED_DEFAULT_VALUE);
    }

    public void setPdfVisualizationEnabled(Boolean value)
    {
        // Null restores the false default.
        if (value == null)
        {
            conf.
                setProperty(SIGN_PADES_ADD_VISUALIZATION_KEY,
                            SIGN_PADES_ADD_VISUALIZATION_DEFAULT_VALUE);
        }
        else
        {
            conf.
                setProperty(SIGN_PADES_ADD_VISUALIZATION_KEY, value);
        }
    }

    public Boolean isPdfVisualizationEnabled()
    {
        // False unless the file enables visualization.
        return conf.
            getBoolean(SIGN_PADES_ADD_VISUALIZATION_KEY, SIGN_PADES_ADD_VISUALIZATION_DEFAULT_VALUE);
    }

    public void setPdfVisualizationImageFile(File imageFile) throws IOException
    {
        // Null stores the null default, which the getter reads as no image.
        if (imageFile == null)
        {
            conf.
                setProperty(SIGN_PADES_VISUALIZATION_IMAGE_FILE_KEY,
                            SIGN_PADES_VISUALIZATION_IMAGE_FILE_DEFAULT_VALUE);
        }
        else
        {
            // The absolute path is stored, so the setting does not depend on the working folder of
            // later runs.
            conf.
                setProperty(SIGN_PADES_VISUALIZATION_IMAGE_FILE_KEY,
                            imageFile.getAbsolutePath());
        }
    }

    public File getPdfVisualizationImageFile() throws IOException
    {
        final String imagePath = conf.
            getString(SIGN_PADES_VISUALIZATION_IMAGE_FILE_KEY, SIGN_PADES_VISUALIZATION_IMAGE_FILE_DEFAULT_VALUE);
        // No stored path gives null.
        if (imagePath == null)
        {
            return null;
        }
        
        final File imageFile = new File(imagePath);
        // A path that no longer points to a regular file, for example one deleted or replaced by a
        // folder, also gives null.
        if (!imageFile.isFile())
        {
            return null;
        }
        
        return imageFile;
    }

    /**
     * Turns the image setting into text for display: the stored path when it names an existing
     * regular file, otherwise "". An IOException from the getter is logged and also gives "".
     */
    public String getPdfVisualizationFile()
    {
        try
        {
            File temp = getPdfVisualizationImageFile();
            if (temp == null)
            {
                return "";
            }
            temp = new File(getPdfVisualizationImageFile().toString());
            return temp.toString();
        }
        catch (IOException e)
        {
            log.error(
                "Błąd podczas zwracania pliku znaku graficznego w postaci łańcucha znaków ",
                e);//NOI18N
            return "";
        }
    }

    public PDFSignatureProductionPlace getPDFSignatureProductionPlace()
    {
        // Each of the four parts is trimmed and blank text becomes null, so a value of spaces
        // reads back as null.
        final String postalCode = StringUtils.trimToNull(conf.
            getString(SIGN_PADES_SIGNATURE_PRODUCTION_PLACE_POSTAL_CODE_KEY, null));
        final String city
                     = StringUtils.
                       trimToNull(conf.getString(SIGN_PADES_SIGNATURE_PRODUCTION_PLACE_CITY_KEY, null));
        final String stateOrProvince = StringUtils.trimToNull(
            conf.getString(SIGN_PADES_SIGNATURE_PRODUCTION_PLACE_STATE_OR_PROVINCE_KEY,
                           null));
        final String countryName = StringUtils.trimToNull(conf.
            getString(SIGN_PADES_SIGNATURE_PRODUCTION_PLACE_COUNTRY_NAME_KEY, null));
        // An object is returned even when all four parts are null.
        return new PDFSignatureProductionPlace(postalCode, city,
                                               stateOrProvince, countryName);
    }

    public void setPDFSignatureProductionPlace(PDFSignatureProductionPlace productionPlace)
    {
        final String postalCode;
        final String city;
        final String stateOrProvince;
        final String countryName;
        // A null place clears all four parts to null; otherwise each part is trimmed and blank
        // text becomes null before storing.
        if (productionPlace != null)
        {
            postalCode = StringUtils.trimToNull(productionPlace.getPostalCode());
            city = StringUtils.trimToNull(productionPlace.getCity());
            stateOrProvince = StringUtils.trimToNull(productionPlace.
                getStateOrProvince());
            countryName = StringUtils.trimToNull(productionPlace.getCountryName());
        }
        else
        {
            postalCode = null;
            city = null;
            stateOrProvince = null;
            countryName = null;
        }
        
        // All four keys are written every time, so one call overwrites any parts stored earlier.
        conf.setProperty(SIGN_PADES_SIGNATURE_PRODUCTION_PLACE_POSTAL_CODE_KEY,
                         postalCode);
        conf.setProperty(SIGN_PADES_SIGNATURE_PRODUCTION_PLACE_CITY_KEY,
                         city);
        conf.setProperty(SIGN_PADES_SIGNATURE_PRODUCTION_PLACE_STATE_OR_PROVINCE_KEY,
                         stateOrProvince);
        conf.setProperty(SIGN_PADES_SIGNATURE_PRODUCTION_PLACE_COUNTRY_NAME_KEY,
                         countryName);
    }

    public String getAttributeCertificatePath()
    {
        final String path = conf.
            getString(ATTRIBUTE_CERTIFICATE_PATH_KEY, null);
        // Surrounding spaces are removed and a blank path gives null.
        return StringUtils.trimToNull(path);
    }

    public void setAttributeCertificatePath(String path)
    {
        // The path is trimmed before storing, so "  " stores null and " a.crt " stores a.crt.
        path = StringUtils.trimToNull(path);
        conf.setProperty(ATTRIBUTE_CERTIFICATE_PATH_KEY, path);
    }

    public Boolean getJavaFileChooser()
    {
        // False unless the file enables the Java file chooser.
        return conf.
            getBoolean(FILESYSTEM_CHOOSER, FILESYSTEM_CHOOSER_DEFAULT_VALUE);
    }

    public void setJavaFileChooser(boolean value)
    {
        // The primitive parameter rules out null, so no default mapping is needed.
        conf.setProperty(FILESYSTEM_CHOOSER, value);
    }

    /**
     * getTheme and setTheme map these to the stored strings: DEFAULT to default, SYSTEM_DEFAULT to
     * system, CROSS_PLATFORM to crossPlatform.
     */
    public enum Theme
    {

        DEFAULT,
        SYSTEM_DEFAULT,
        CROSS_PLATFORM
    }

    /**
     * Each constant carries a localized label from the bundle for display. The stored form is the
     * constant name, written by setUpdateCheckPeriod through name().
     */
    public enum UpdateCheckPeriod
    {

        ONCE_PER_DAY(bundle.getString(
            "Configuration.UpdateCheckPeriod.OncePerDay")),
        ONCE_PER_WEEK(bundle.getString(
            "Configuration.UpdateCheckPeriod.OncePerWeek")),
        ONCE_PER_MONTH(bundle.getString(
            "Configuration.UpdateCheckPeriod.OncePerMonth")),
        NEVER(bundle.getString(
            "Configuration.UpdateCheckPeriod.Never"));

        /**
         * Package-private and not final; toString returns it, so the label is what UI components
         * show.
         */
        String periodName;

        private UpdateCheckPeriod(String period)
        {
            this.periodName = period;
        }

        @Override
        public String toString()
        {
            // Returns the localized label instead of the constant name, which is why it must not
            // be used for storage.
            return this.periodName;
        }
    }

    /**
     * Each constant carries a localized label available through getName. The stored form is the
     * constant name, which valueOf in getSignCommitmentTypeIndication reads back.
     */
    public enum CommitmentTypeIndication
    {

        PROOF_OF_APPROVAL(bundle.getString(
            "Configuration.CommitmentTypeIndication.PROOF_OF_APPROVAL")),
        PROOF_OF_CREATION(bundle.getString(
            "Configuration.CommitmentTypeIndication.PROOF_OF_CREATION")),
        PROOF_OF_DELIVERY(bundle.getString(
            "Configuration.CommitmentTypeIndication.PROOF_OF_DELIVERY")),
        PROOF_OF_ORIGIN(bundle.getString(
            "Configuration.CommitmentTypeIndication.PROOF_OF_ORIGIN")),
        PROOF_OF_RECEIPT(bundle.getString(
            "Configuration.CommitmentTypeIndication.PROOF_OF_RECEIPT")),
        PROOF_OF_SENDER(bundle.getString(
            "Configuration.CommitmentTypeIndication.PROOF_OF_SENDER"));
        /**
         * This field holds the localized label and is separate from the enum's built-in name(),
         * which returns the constant identifier used in the file.
         */
        private final String name;

        private CommitmentTypeIndication(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }
    }

    /**
     * A single constant. getName returns the digest name SHA-256, while the stored form is the
     * constant name SHA_256.
     */
    public enum SignatureAlgorithmType
    {

        SHA_256("SHA-256");
        /**
         * The digest name, as opposed to the constant name the file stores.
         */
        private final String name;

        private SignatureAlgorithmType(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }
    }

    /**
     * Holder for the shared instance created by getInstance.
     */
    private static Configuration instance = null;
    /**
     * Captured when the class initializes, before setProxy first replaces the default; setProxy
     * restores it at the start of every call.
     */
    private static final ProxySelector systemProxySelector = ProxySelector.getDefault();
    /**
     * Replaced with a new object each time loadConf runs, so references taken from it before a
     * reload no longer reflect the live settings.
     */
    protected XMLConfiguration conf = null;
    /**
     * Set in the constructor before the path lookup, which needs its folder and file names.
     */
    protected ApplicationConfiguration appConf;
    
    /**
     * Assigned once in the constructor; loadConf and updateConf read and delete this file.
     */
    private File confFile = null;

    // Main for tests
    public static void main(String[] args) throws ConfigurationException,
                                                  IOException
    {
        // Parses one XML file with the same builder and UTF-8 FileHandler setup as loadConf and
        // then discards the result, so a malformed file shows up as ConfigurationException.
        final XMLConfiguration cfg = new FileBasedConfigurationBuilder<XMLConfiguration>(XMLConfiguration.class).configure(new Parameters().
            xml()).
            getConfiguration();
        final org.apache.commons.configuration2.io.FileHandler fh = new org.apache.commons.configuration2.io.FileHandler(
            cfg);
        final InputStream instream = new FileInputStream("C:\\Users\\example\\AppData\\Roaming\\ExampleVendor\\ExampleApp\\exampleConfig.xml");
        fh.load(instream, "UTF-8");
    }
}
