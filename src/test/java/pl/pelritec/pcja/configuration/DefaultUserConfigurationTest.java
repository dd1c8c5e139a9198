/*
 * Loads the bundled default user configuration as the method comment describes and checks that
 * every key in two space-separated name lists is present, reading the first list as strings and
 * the second as booleans. With throwExceptionOnMissing set, a missing key makes the getter throw
 * and the test fails; a boolean value that cannot be converted throws too. A few defaults are then
 * checked by value, and the version entry must parse as a Version.
 */
package pl.pelritec.pcja.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.List;

import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.io.FileHandler;
import org.junit.jupiter.api.Test;

import pl.pelritec.smartsign.version.Version;

class DefaultUserConfigurationTest {

    /**
     * Keys are separated by single spaces, which split(" ") relies on; each continuation string
     * starts with a space so the joined text keeps that separator. A key added here must have a
     * value in the file that reads as a string.
     */
    private static final String STRINGS = "lookAndFeel.theme.name policy.xades.path policy.etsi.path policy.pades.path"
            + " proxy.host proxy.nonProxyHosts proxy.port proxy.user sign.option sign.type sign.format lastUsedDir.name"
            + " sign.saveSignatureLocation log4j.dir timestamp.timestampFreeDomainRule sign.defaultPades"
            + " timestamp.selectedTsaAddress verify.exportDataSelectedDir cipher.saveEncryptedLocation"
            + " cipher.envelope.contentType cipher.saveDecryptedLocation timestamp.saveTimestampLocation"
            + " update.checkPeriod timestamp.defaultTimestampCertificate"
            + " cipher.userCertificate sign.signatureAlgorithmType sign.verifyType verify.verifyType"
            + " sign.pades.visualization.file sign.pades.signatureProductionPlace.postalCode"
            + " sign.pades.signatureProductionPlace.city sign.pades.signatureProductionPlace.stateOrProvince"
            + " sign.pades.signatureProductionPlace.countryName sign.attributeCertificate.path version";
    private static final String BOOLEANS = "proxy.isSelected proxy.isSelectedAutomatic proxy.needAuth"
            + " verify.requiredQualified sign.saveSignatureToSpecifiedLocation sign.saveSignatureToSpecifiedLocation.withDate"
            + " verify.verifyStyle logsHistory.isSelected verify.exportDataAfterVerify verify.exportDataToSignatureDir"
            + " verify.exportDataToSelectedDir verifyJars lookAndFeel.buttons.fillContentArea lookAndFeel.allowChange"
            + " lookAndFeel.confirmExit lookAndFeel.enableEffects cipher.saveEncryptedToSpecifiedLocation"
            + " cipher.saveDecryptedToSpecifiedLocation cipher.loadCertificatesFromCard timestamp.saveTimestampToSpecifiedLocation"
            + " timestamp.signTimestampRequest pkcs11Enabled cryptoApiEnabled lookAndFeel.allowDrawing"
            + " sign.defaultSignCertificate[@use] sign.askForSignReason sign.checkValidCertificateStatus"
            + " sign.disableCardReadersWithPINPAD cipher.userCertificatesFromLdapServer"
            + " sign.certificateSelection.showQualifiedSelected sign.envelopedSignAllowed sign.envelopedSignEkrsAllowed"
            + " sign.jpkAllowed sign.useEnhancedEnvelopedTransform sign.pdfSignAllowed sign.pades.visualization.add"
            + " file.fileJavaChooser";

    /** Loaded as Configuration.restoreDefaultSettings loads it, the file holds every key with a default, typed as read. */
    @Test
    void defaultFileHoldsEveryKeyWithItsDefault() throws Exception {
        XMLConfiguration conf = new FileBasedConfigurationBuilder<>(XMLConfiguration.class)
                .configure(new Parameters().xml()).getConfiguration();
        try (InputStream in = getClass().getClassLoader()
                .getResourceAsStream("pl/pelritec/pcja/configuration/DefaultUserConfiguration.xml")) {
            new FileHandler(conf).load(in, "UTF-8");
        }
        // This must be set after loading and before the lookups: without it, getString returns
        // null for a missing key and the loops would pass without noticing.
        conf.setThrowExceptionOnMissing(true);
        for (String key : STRINGS.split(" ")) {
            // Return values are ignored, because only a thrown exception counts.
            conf.getString(key);
        }
        for (String key : BOOLEANS.split(" ")) {
            conf.getBoolean(key);
        }
        assertEquals(List.of("/usr/lib/softhsm/libsofthsm2.so"), conf.getList(String.class, "drivers.linux.name"));
        assertFalse(conf.getBoolean("sign.saveSignatureToSpecifiedLocation"));
        assertTrue(conf.getBoolean("sign.saveSignatureToSpecifiedLocation.withDate"));
        assertEquals("", conf.getString("policy.xades.path"));
        // The selected TSA address must be one of the listed addresses, whichever one it is.
        assertTrue(List.of(conf.getStringArray("timestamp.TsaAddress")).contains(conf.getString("timestamp.selectedTsaAddress")));
        assertTrue(List.of(conf.getStringArray("timestamp.TsaAddress")).contains("http://public-qlts.certum.pl"));
        // This is called only for its effect: the test fails if parsing throws.
        Version.valueOf(conf.getString("version"));
    }
}
