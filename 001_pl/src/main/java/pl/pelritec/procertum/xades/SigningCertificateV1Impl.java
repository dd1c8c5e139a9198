/*
 * Builds the signed signature properties of a XAdES signature whose SigningCertificate holds one
 * CertID for the signer's certificate. createSignedSignatureProperties makes that element, then
 * asks the two static helpers for an optional SignatureProductionPlace and SignerRole, and passes
 * all of them to the library factory. Each helper returns null when the policy does not require
 * its attribute and the settings do not ask for it, and that null goes into the factory call.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.QualifyingPropertiesFactory;
import iaik.xml.crypto.xades.SignatureProductionPlace;
import iaik.xml.crypto.xades.SignerRole;
import iaik.xml.crypto.xades.SigningCertificate;
import iaik.xml.crypto.xades.SigningTime;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.policy.PolicyInfo;

/**
 * Klasa odpowiedzialna za tworzenie definicji podpisu zgodnego z SigningCertificateV1 (element na liście podpisu).
 *
 */
public class SigningCertificateV1Impl implements SignedSignatureProperties {

    private static final Logger logger = LogManager.getLogger(SigningCertificateV1Impl.class);

    public iaik.xml.crypto.xades.SignedSignatureProperties createSignedSignatureProperties(SigningTime signingTime, SignProperties signProperties, PolicyInfo policyInfo, String signatureValueId, X509Certificate signingCertificateCertObj) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, PKIException, ParserConfigurationException{

        // Both factories use the "DOM" mechanism, and each call creates its own XSecProvider
        // instance.
        XMLSignatureFactory signatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

        SignatureProductionPlace signatureProductionPlace = null;
        SignerRole signerRole = null;

        iaik.xml.crypto.xades.SignedSignatureProperties signedSignaturePropertiesElement = null;
        SigningCertificate signingCertificateElement = null;

        // CREATE SIGNING CERTIFICATE ELEMENT
        logger.debug("Tworzenie elementu podpisu: SigningCertificate");
        // The digest algorithm URI is chosen from the signing settings by SignatureUtil; the null
        // argument means no digest method parameters.
        DigestMethod digestMethod = signatureFactory.newDigestMethod(SignatureUtil.getDigestAlgorithmUri(signProperties), null);
        // With the setting absent, featureUri is null and is passed to newCertID as it is.
        String featureUri = signProperties.getProperty("pl.pelritec.xades.signingCertificate.uri", null);
        List certIDs = new ArrayList();
        // The list holds exactly one CertID, for the signer's certificate only.
        certIDs.add(qualifyingPropertiesFactory.newCertID(featureUri, signingCertificateCertObj, digestMethod));

        signingCertificateElement = qualifyingPropertiesFactory.newSigningCertificate(certIDs);

        // CREATE SIGNATURE PRODUCTION PLACE ELEMENT
        String city = signProperties.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace.city");
        String state = signProperties.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace.stateOrProvince");
        String code = signProperties.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace.postalCode");
        String country = signProperties.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace.countryName");
        // The helper decides from the policy's signerLocation requirement and from its own reading
        // of the signatureProductionPlace flag.
        signatureProductionPlace = createSignatureProductionPlace(policyInfo, city, state, code, country);
        // When the helper returned null but these settings set the flag, the place is created here
        // from the same four values, so a true flag in the passed settings always yields the
        // element.
        if (signatureProductionPlace == null && BooleanUtils.toBoolean(signProperties.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace","false"))) {
            signatureProductionPlace = qualifyingPropertiesFactory.newSignatureProductionPlace(city, state, code, country);
        }

        // CREATE SIGNER ROLE ELEMENT
        signerRole = createSignerRole(policyInfo, signProperties, signatureValueId);

        // CREATE SIGNED SIGNATURE PROPERTIES ELEMENT
        signedSignaturePropertiesElement = qualifyingPropertiesFactory.newSignedSignatureProperties(
                signingTime,
                signingCertificateElement,
                null, signatureProductionPlace, signerRole,
                SignatureUtil.buildId("SignedSignatureProperties", signatureValueId));

        return signedSignaturePropertiesElement;

    }

    /**
     * Tworzy definicję roli osoby podpisującej dla atrybutu ClaimedRole
     * Obsługuje dowolna treść ustawienia "pl.pelritec.procertum.sign.role"
     * <ul>
     * <p> Jeśli ustawienie nie będzie poprawnym XMLem to dane są zapisywane jako Content element z Text node</p>
     * <p> Jeśli w {@link PolicyInfo} nie jest wymagany atrybut {@link ObjectID#id_aa_ets_signerAttr} i nie podano
     * certyfikatu atrybutów, zostanie zwrócona wartość null</p>
     * <p> Definiuje opcjonalny certyfikat atrybutów z ustawienia "pl.pelritec.procertum.sign.attribute.certificate" </p>
     * </ul>
     *
     * @param policyInfo
     * @param signProperties
     * @param signatureValueId
     * @return rola osoby podpisującej lub null
     * @throws NoSuchMechanismException
     * @throws ParserConfigurationException
     * @throws PKIException
     */
    public static SignerRole createSignerRole(PolicyInfo policyInfo, SignProperties signProperties, String signatureValueId) throws NoSuchMechanismException, ParserConfigurationException, PKIException {
        // Both settings default to empty strings, so the checks below never see null.
        String role = signProperties.getProperty("pl.pelritec.procertum.sign.role","");
        String certificate = signProperties.getProperty("pl.pelritec.procertum.sign.attribute.certificate","");

        // Returns null only when the policy does not require signerAttr and no attribute
        // certificate is set; a non-blank certificate alone still produces a SignerRole.
        if(!policyInfo.isSignedPropertyRequired(ObjectID.id_aa_ets_signerAttr) && !StringUtils.isNotBlank(certificate))  {
            return null;
        }

        QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

        List claimedRoleElements = null;
        // ClaimedRole is built only under the policy requirement; in the certificate-only case the
        // claimed-role list stays null.
        if(policyInfo.isSignedPropertyRequired(ObjectID.id_aa_ets_signerAttr)) {
            logger.debug("Tworzenie elementu podpisu: SignerRole z wartości: {}", role);
            DOMStructure domStructure;
            try {
                // The role text is encoded as UTF-8, the encoding the parser assumes by default,
                // so non-ASCII role text survives.
                Document dom = DOMUtils.parse(new ByteArrayInputStream(role.getBytes(StandardCharsets.UTF_8)));
                // A role that parses as XML is stored as its whole document element.
                domStructure = new DOMStructure(dom.getDocumentElement());
            } catch (Exception e) {
                // Any parse failure falls back to storing the raw role string as a single text
                // node.
                logger.debug("Błąd parsowania roli z wartości: {} jako dokumentu XML", role, e);
                Document document=DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                Node content = document.createTextNode(role);
                domStructure = new DOMStructure(content);
            }
            // One ClaimedRole with one content node; EPUAPUtils rejects more than one ClaimedRole
            // and unmarshals only content elements with both attributes and children, so the
            // text-node fallback would not qualify there.
            claimedRoleElements = Collections.singletonList(qualifyingPropertiesFactory.newClaimedRole(Collections.nCopies(1, domStructure)));
        }

        List certifiedRoleElements = null;
        if(StringUtils.isNotBlank(certificate)) {
            try {
                // The Base64 setting is decoded to bytes and wrapped as a CertifiedRole with a
                // generated id and the DER encoding URI.
                certifiedRoleElements = Collections.singletonList(
                        qualifyingPropertiesFactory.newCertifiedRole(Base64.decode(certificate),
                                SignatureUtil.buildId("CertifiedRole", signatureValueId),
                                "http://uri.etsi.org/01903/v1.2.2#DER"));
            } catch (Exception e) {
                // On a decoding or creation error the CertifiedRole is left out and only a debug
                // message is logged, so signing continues without it.
                logger.debug("Błąd parsowania certyfikatu atrybutów: {}", certificate, e);
            }
        }

        // Either list may be null here, depending on which of the two branches above ran or
        // failed.
        return qualifyingPropertiesFactory.newSignerRole(claimedRoleElements, certifiedRoleElements);
    }

    /**
     * Tworzenie miejsca produkcji
     *
     * @param policyInfo
     * @param city
     * @param state
     * @param code
     * @param country
     * @return miejsce złożenia podpisu lub null
     * @throws NoSuchMechanismException
     * @throws PKIException
     */
    public static SignatureProductionPlace createSignatureProductionPlace(PolicyInfo policyInfo, String city, String state, String code, String country) throws NoSuchMechanismException, PKIException {

        // The flag is read from a newly created SignProperties instance, not from settings passed
        // by a caller.
        boolean isSignatureProductionPlace = BooleanUtils.toBoolean(new SignProperties().getProperty("pl.pelritec.procertum.sign.signatureProductionPlace","false"));

        // Example: if the policy does not require signerLocation and the flag is false, no place
        // is built and null is returned.
        if (!policyInfo.isSignedPropertyRequired(ObjectID.id_aa_ets_signerLocation) && !isSignatureProductionPlace) {
            return null;
        }

        logger.debug("Tworzenie elementu podpisu: SignatureProductionPlace");
        QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        // The four values are passed as given, including any that are null.
        return qualifyingPropertiesFactory.newSignatureProductionPlace(city, state, code, country);
    }
}
