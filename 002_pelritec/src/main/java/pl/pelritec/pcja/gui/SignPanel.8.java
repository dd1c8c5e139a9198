package pl.pelritec.pcja.gui;
import iaik.cms.CertificateNotFoundException;
import iaik.x509.attr.AttributeCertificate;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.swingx.JXPanel;
import pl.pelritec.pcja.Config;
import pl.pelritec.pcja.Crypto;
import pl.pelritec.pcja.configuration.Configuration;
import pl.pelritec.pcja.configuration.Saveable;
import pl.pelritec.pcja.exceptions.OperationCancelled;
import pl.pelritec.pcja.gui.components.PDFSignatureProductionPlace;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.etsi.UniETSI;
import pl.pelritec.procertum.etsi.UniETSIException;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.pdf.UniPDF;
import pl.pelritec.procertum.pdf.UniPDFException;
import pl.pelritec.procertum.pdf.UniPDFFactory;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.x509.EnuRevReq;
import pl.pelritec.procertum.x509.UniX509Factory;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESException;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.swing.Dialogs;

/**
 * Panel that picks the signing certificate and configures the XAdES, CAdES and PAdES engines from
 * the user's configuration.
 */
public class SignPanel extends JXPanel implements Saveable, TimingTarget {

    private static final Logger log = LogManager.getLogger(SignPanel.class);

    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

    private final Dialogs dlgs;
    private Configuration conf;
    private Crypto crypto;

    private JPanel signMainPanel;

    private boolean certQualified;
    private CertificateEntry clideCertEntry = null;
    private PrivateKey clidePrivateKey = null;

    private String signReason = null;

    UniETSI etsi = null;
    UniXAdES xades = null;
    UniPDF pdf = null;

    /**
     * Inicjalizuje silnik podpisujący.
     *
     * @throws FileNotFoundException Nie znaleziono pliku
     * @throws IOException I/O error
     * @throws UniXAdESException Błąd podpisu XAdES
     * @throws UniETSIException Błąd podpisu CAdES
     * @throws UniPDFException Błąd podpisu PDF
     * @throws OperationCancelled Jeśli operacja anulowana przez użytkownika
     */
    private void initializeCrypto() throws FileNotFoundException, IOException, UniXAdESException, UniETSIException,
            UniPDFException, OperationCancelled
    {

        // A single SignProperties object is built first and handed to all three engines, so every
        // key set before an engine's setSignProperties call applies to that engine.
        SignProperties signProperties = new SignProperties();

        boolean signatureWithTimestamp = isSignatureWithTimestamp();

        if (signatureWithTimestamp) {
            String tsaURL = conf.getTimestampTsaAddress();
            signProperties.setProperty("pl.pelritec.procertum.tst.tsaServerAddress", tsaURL);

            // This branch needs clideCertEntry and clidePrivateKey to be assigned beforehand; a
            // null clideCertEntry throws NullPointerException here.
            if (conf.getSignTimestampRequest()) {
                signProperties.set("pl.pelritec.procertum.tst.clide.certificate", clideCertEntry.getCertificate());
                signProperties.set("pl.pelritec.procertum.tst.clide.privateKey", clidePrivateKey);
            }

            signProperties.setProperty("pdf.signature.use.timestamp", Boolean.TRUE.toString());
        }

        if (conf.isEnvelopedSignEkrsAllowed()) {
            signProperties.setProperty("pl.pelritec.procertum.xades.defaultXPath", Boolean.TRUE.toString());
        }

        // Powód podpisu
        if (StringUtils.isNotBlank(signReason)) {
            signProperties.set("pl.pelritec.procertum.sign.signer.declaration", signReason);
        }

        // Ustawienia commitmentTypeIndication
        Configuration.CommitmentTypeIndication indication = conf.getSignCommitmentTypeIndication();
        if (indication != null) {
            signProperties.setProperty("pl.pelritec.procertum.sign.commitmentTypeIndication", indication.toString());
        }

        Configuration.SignatureAlgorithmType algorithmType = conf.getSignatureAlgorithmType();
        // Switching on a null algorithm type throws NullPointerException. The default label falls
        // through into SHA_256, so every algorithm type currently gets the SHA-256 settings.
        switch (algorithmType) {
            default: // pozostałe algorytmy używają tych samych ustawień
            case SHA_256:
                // Each engine has its own key and spelling. The PDF digest name is hyphenated and
                // the others are not, so keep each value as written when adding a case.
                signProperties.setProperty("pl.pelritec.procertum.xades.defaultSignatureAlg", "RSA_SHA256");
                signProperties.setProperty("pl.pelritec.procertum.xades.defaultDigestAlg", "SHA256");
                signProperties.setProperty("pl.pelritec.procertum.etsi.digestAlg", "SHA256");
                signProperties.setProperty("pl.pelritec.procertum.pdf.defaultDigestAlg", "SHA-256");
                signProperties.setProperty("pl.pelritec.procertum.tst.digestAlg", "SHA256");
                break;
        }

        if (conf.isEnvelopedSignAllowed()) {
            signProperties.setProperty("pl.pelritec.procertum.xades.useEnhancedEnvelopedTransform", conf.isUseEnhancedEnvelopedTransformEnabled().toString());
        }

        if (conf.isEnvelopedSignEkrsAllowed()) { // Jest ekrs
            signProperties.setProperty("pl.pelritec.procertum.xades.defaultXPath", conf.isEnvelopedSignEkrsAllowed().toString());
        }

        // Ustawienia miejsca lokalizacji podpisu
        PDFSignatureProductionPlace productionPlace = conf.getPDFSignatureProductionPlace();
        // The production place object must not be null. Blank parts are skipped, so only the
        // filled-in fields become properties.
        String productionPlaceCountryName = productionPlace.getCountryName();
        String productionPlaceStateOrProvince = productionPlace.getStateOrProvince();
        String productionPlaceCity = productionPlace.getCity();
        String productionPlacePostalCode = productionPlace.getPostalCode();

        if (StringUtils.isNotBlank(productionPlaceCountryName)) {
            signProperties.setProperty("pl.pelritec.procertum.sign.signatureProductionPlace.countryName", productionPlaceCountryName);
        }

        if (StringUtils.isNotBlank(productionPlaceStateOrProvince)) {
            signProperties.setProperty("pl.pelritec.procertum.sign.signatureProductionPlace.stateOrProvince", productionPlaceStateOrProvince);
        }

        if (StringUtils.isNotBlank(productionPlaceCity)) {
            signProperties.setProperty("pl.pelritec.procertum.sign.signatureProductionPlace.city", productionPlaceCity);
        }

        if (StringUtils.isNotBlank(productionPlacePostalCode)) {
            signProperties.setProperty("pl.pelritec.procertum.sign.signatureProductionPlace.postalCode", productionPlacePostalCode);
        }

        // Ustawienia certyfikatu atrybutów
        String attributeCertificatePath = conf.getAttributeCertificatePath();

        // Used only when the feature is enabled and a path is set. Any read or parse failure
        // becomes a RuntimeException with a localized message. The certificate is stored as Base64
        // of its encoded form.
        if (Config.isAttributeCertificateEnabled() && StringUtils.isNotBlank(attributeCertificatePath)) {
            InputStream is = null;
            try {
                is = openFast(new File(attributeCertificatePath));
                AttributeCertificate attributeCertificate = new AttributeCertificate(is);
                signProperties.setProperty("pl.pelritec.procertum.sign.attribute.certificate", Base64.encode(attributeCertificate.getEncoded()));
            } catch (Exception e) {
                throw new RuntimeException(bundle.getString("SignPanel.initializeCrypto.couldNotReadAttributeCertificateFile"), e);
            } finally {
                IOUtils.closeQuietly(is);
            }
        }

        xades = UniXAdESFactory.getInstance();

        // Polityka podpisu ze znacznikiem czasu lub bez
        if (signatureWithTimestamp) {
            // The built-in policy depends on two flags: timestamp or not, and qualified or not,
            // giving four files. A resource missing from the classpath fails with the file name in
            // the message.
            String policyFile = null;
            if (certQualified) {
                policyFile = "policy/xades_t_qualified.xml";
            } else {
                policyFile = "policy/xades_t.xml";
            }
            InputStream is = this.getClass().getClassLoader().getResourceAsStream(policyFile);
            if (is == null) {
                throw new RuntimeException(bundle.getString("SignPanel.initializeCrypto.couldNotReadFile") + ": " + policyFile);
            }
            xades.setSignaturePolicy(is);
        } else {
            String policyFile = null;
            if (certQualified) {
                policyFile = "policy/xades_qualified.xml";
            } else {
                policyFile = "policy/xades.xml";
            }
            InputStream is = this.getClass().getClassLoader().getResourceAsStream(policyFile);
            if (is == null) {
                throw new RuntimeException(bundle.getString("SignPanel.initializeCrypto.couldNotReadFile") + ": " + policyFile);
            }
            xades.setSignaturePolicy(is);
        }

        // The configured policy file is set after the built-in one, so it is the last policy given
        // to the engine.
        if (StringUtils.isNotBlank(conf.getXadesPolicyPath())) {
            String pf = conf.getXadesPolicyPath();
            log.debug("Ustawiam politykę podpisu XAdES: " + pf);
            xades.setSignaturePolicy(openFast(new File(pf)));
        }

        // Ustawienia dodatkowe podpisu XAdES
        if (false == signProperties.isEmpty()) {
            xades.setSignProperties(signProperties);

            // The verify properties copy every sign property first. The external-reference flag is
            // set after the copy, so it always ends up false.
            VerifyProperties verifyProperties = new VerifyProperties();
            Set<Map.Entry<Object,Object>> entrySet = signProperties.entrySet();
            for(Map.Entry<Object, Object> entry:entrySet){
                verifyProperties.set(entry.getKey().toString(), entry.getValue());
            }
            verifyProperties.setProperty("pl.pelritec.procertum.allowUnsafeExternalReferenceDereferencing", Boolean.FALSE.toString());
            xades.setVerifyProperties(verifyProperties);
        }

        // CAdES
        etsi = UniETSIFactory.getInstance();

        // Polityka podpisu ze znacznikiem czasu lub bez
        if (signatureWithTimestamp) {
            String policyFile = null;
            if (certQualified) {
                policyFile = "policy/cades_t_qualified.spol";
            } else {
                policyFile = "policy/cades_t.spol";
            }
            InputStream is = this.getClass().getClassLoader().getResourceAsStream(policyFile);
            if (is == null) {
                throw new RuntimeException(bundle.getString("SignPanel.initializeCrypto.couldNotReadFile") + ": " + policyFile);
            }
            etsi.setSignaturePolicy(is);
            // This also sets a JVM-wide system property, so every component in the process that
            // reads this key sees the configured TSA address.
            System.setProperty("pl.pelritec.procertum.tst.tsaServerAddress", conf.getTimestampTsaAddress());
        } else {
            String policyFile = null;
            if (certQualified) {
                policyFile = "policy/cades_qualified.spol";
            } else {
                policyFile = "policy/cades.spol";
            }
            InputStream is = this.getClass().getClassLoader().getResourceAsStream(policyFile);
            if (is == null) {
                throw new RuntimeException(bundle.getString("SignPanel.initializeCrypto.couldNotReadFile") + ": " + policyFile);
            }
            etsi.setSignaturePolicy(is);
        }

        if (StringUtils.isNotBlank(conf.getEtsiPolicyPath())) {
            String pf = conf.getEtsiPolicyPath();
            log.debug("Ustawiam politykę podpisu CAdES: " + pf);
            InputStream signaturePolicy = openFast(new File(pf));
            etsi.setSignaturePolicy(signaturePolicy);
            IOUtils.closeQuietly(signaturePolicy);
        }

        // Ustawienia dodatkowe podpisu CAdES
        if (false == signProperties.isEmpty()) {
            etsi.setSignProperties(signProperties);

            VerifyProperties verifyProperties = new VerifyProperties();
            Set<Map.Entry<Object,Object>> entrySet = signProperties.entrySet();
            for(Map.Entry<Object, Object> entry:entrySet){
                verifyProperties.set(entry.getKey().toString(), entry.getValue());
            }
            verifyProperties.setProperty("pl.pelritec.procertum.allowUnsafeExternalReferenceDereferencing", Boolean.FALSE.toString());
            etsi.setVerifyProperties(verifyProperties);
        }

        // PAdES
        pdf = UniPDFFactory.getInstance();

        // Polityka podpisu ze znacznikiem czasu lub bez
        if (signatureWithTimestamp) {
            // PAdES reuses the CAdES policy files but receives them as a byte array instead of a
            // stream.
            String policyFile = null;
            if (certQualified) {
                policyFile = "policy/cades_t_qualified.spol";
            } else {
                policyFile = "policy/cades_t.spol";
            }
            InputStream is = this.getClass().getClassLoader().getResourceAsStream(policyFile);
            if (is == null) {
                throw new RuntimeException(bundle.getString("SignPanel.initializeCrypto.couldNotReadFile") + ": " + policyFile);
            }
            pdf.setSignaturePolicy(IOUtils.toByteArray(is));
            System.setProperty("pl.pelritec.procertum.tst.tsaServerAddress", conf.getTimestampTsaAddress());
        } else {
            String policyFile = null;
            if (certQualified) {
                policyFile = "policy/cades_qualified.spol";
            } else {
                policyFile = "policy/cades.spol";
            }
            InputStream is = this.getClass().getClassLoader().getResourceAsStream(policyFile);
            if (is == null) {
                throw new RuntimeException(bundle.getString("SignPanel.initializeCrypto.couldNotReadFile") + ": " + policyFile);
            }
            pdf.setSignaturePolicy(IOUtils.toByteArray(is));
        }

        if (StringUtils.isNotBlank(conf.getPadesPolicyPath())) {
            final String pf = conf.getPadesPolicyPath();
            log.debug("Ustawiam politykę do podpisu PAdES: " + pf);

            // The whole configured file is read into memory. A configured PAdES policy always
            // selects the Enhanced profile.
            final byte[] signaturePolicyBytes = org.apache.commons.io.FileUtils.readFileToByteArray(new File(pf));
            pdf.setSignaturePolicy(signaturePolicyBytes);
            signProperties.set("pl.pelritec.procertum.pdf.pades.profile", "Enhanced");

        } else if (System.getProperty("pl.pelritec.smartsign.pades.profile", "Ehnanced").equalsIgnoreCase("Basic")) {
            signProperties.set("pl.pelritec.procertum.pdf.pades.profile", "Basic");
        } else { // "Enhanced"
            signProperties.set("pl.pelritec.procertum.pdf.pades.profile", "Enhanced");
        }

        // Ustawienia dodatkowe podpisu PAdES
        if (false == signProperties.isEmpty()) {
            pdf.setSignProperties(signProperties);

            VerifyProperties verifyProperties = new VerifyProperties();
            Set<Map.Entry<Object,Object>> entrySet = signProperties.entrySet();
            for(Map.Entry<Object, Object> entry:entrySet){
                verifyProperties.set(entry.getKey().toString(), entry.getValue());
            }
            verifyProperties.setProperty("pl.pelritec.procertum.allowUnsafeExternalReferenceDereferencing", Boolean.FALSE.toString());
            pdf.setVerifyProperties(verifyProperties);
        }

    }

    /**
     * Wybór certyfikatu.
     *
     * @return Wybrany certyfikat
     * @throws OperationCancelled Jeśli operacja anulowana
     * @throws CertificateException Nieprawidłowy certyfikat
     * @throws PKIException Błąd PKI
     * @throws IOException Błąd I/O
     * @throws CertificateNotFoundException Nie znaleziono certyfikatu
     */
    private CertificateEntry selectCertificate() throws OperationCancelled, CertificateException, PKIException, IOException, CertificateNotFoundException {

        // Tries the configured default certificate first. If there is none, it falls back to the
        // interactive choice from crypto. It also falls back, after showing a warning, when the
        // default is outside its validity period or is not found among the available entries.
        boolean isCertValid;
        X509Certificate cert = null;
        CertificateEntry entry = null;

        // The assignment inside the condition loads the default certificate. A null result skips
        // straight to the fallback.
        if (conf.isUseDefaultSignCertificate() && (cert = conf.getDefaultSignCertificate()) != null) {

            // Only the two validity-period exceptions are caught. Any other failure from
            // checkValidity propagates to the caller.
            isCertValid = false;
            try {
                cert.checkValidity();
                isCertValid = true;
            } catch (CertificateExpiredException ex) {
            } catch (CertificateNotYetValidException ex) {
            }

            if (!isCertValid) {
                JOptionPane.showMessageDialog(dlgs.getGlobalParent(), bundle.getString("SignPanel.selectCertificate.useDefaultSignCertificate.certificateNotValid.message"),
                        bundle.getString("SignPanel.selectCertificate.useDefaultSignCertificate.certificateNotValid.title"), JOptionPane.WARNING_MESSAGE);

            } else {

                CertificateEntry tmpEntry = crypto.getCertificateEntryForCertificate(cert);
                if (tmpEntry == null) {
                    JOptionPane.showMessageDialog(dlgs.getGlobalParent(), bundle.getString("SignPanel.selectCertificate.useDefaultSignCertificate.certificateNotFound.message"),
                            bundle.getString("SignPanel.selectCertificate.useDefaultSignCertificate.certificateNotFound.title"), JOptionPane.WARNING_MESSAGE);

                } else {
                    entry = tmpEntry;
                }

            }
        }

        if (entry == null) {
            entry = crypto.getSignCertificate();
        }

        log.info("Wybrano certyfikat: " + CertificateInfoUtil.getSubjectFriendlyName(entry.getCertificate()));

        // initializeCrypto picks its policy files from certQualified. It must run after this
        // method so that the policies match the chosen certificate.
        if (CertificateUsage.isQualified(entry.getCertificate())) {
            log.info("Certyfikat jest kwalifikowany");
            setCertQualified(true);
        } else {
            log.info("Certyfikat jest niekwalifikowany");
            setCertQualified(false);
        }

        return entry;
    }

    /**
     * Ponowna wewnętrzna walidacja wybranego certyfikatu do podpisu
     */
    private boolean validateSigningCertificateBeforeSigning(CertificateEntry certificateEntry) throws Exception {
        // Never returns false: it returns true or throws. The local validity period is checked
        // first and aborts without any network status check.
        if (!isCertificateValidForLocalTime(certificateEntry.getCertificate())) {
            showInvalidCertificateDialog();
            throw new CertificateException(bundle.getString("SignPanel.signFiles.invalidCertificate.message"));
        }

        // The status check is skipped entirely when it is disabled in the configuration.
        if (!conf.isCheckValidCertificateStatus()) {
            return true;
        }

        try {
            UniX509Factory.getInstance().verifyCertificationPath(certificateEntry.getCertificationPath(),EnuRevReq.eitherCheck,
                    EnuRevReq.eitherCheck,null,null);
            return true;

        } catch (Exception ex) {

            log.info("Błąd podczas weryfikacji statusu certyfikatu:  {}", ex.getMessage());

            // The time is checked again after a status failure, so a certificate that has expired
            // by now is rejected outright instead of offering the user a choice.
            if (!isCertificateValidForLocalTime(certificateEntry.getCertificate())) {
                showInvalidCertificateDialog();
                throw new CertificateException((bundle.getString("SignPanel.signFiles.invalidCertificate.message")), ex);
            }

            // For status errors classified as soft, the user decides. Yes continues signing, and
            // any other answer cancels with OperationCancelled. Every other error is rethrown
            // unchanged.
            if (isSoftCertificateStatusException(ex)) {
                // The bundle text is a format string that receives the error message. It is shown
                // as HTML through the editor pane.
                JEditorPane ep = new JEditorPane("text/html", String.format(bundle.getString("SignPanel.signFiles.isCheckValidCertificateStatus"), ex.getLocalizedMessage()));
                int ans = JOptionPane.showConfirmDialog(signMainPanel, ep, bundle.getString("SignPanel.signFiles.isCheckValidCertificateStatus.title"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (ans == JOptionPane.YES_OPTION) {
                    return true;
                }
                throw new OperationCancelled();
            }

            throw ex;
        }

    }

}
