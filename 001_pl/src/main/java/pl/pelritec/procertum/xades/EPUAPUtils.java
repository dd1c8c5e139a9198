package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.ClaimedRole;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.SignerRole;
import iaik.xml.crypto.xades.XAdESSignature;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import pl.gov.fenvoro.xml.schematy.podpis_zaufany.EPSignatureType;
import pl.gov.fenvoro.xml.schematy.ppzp.PodpisZPTyp;

/**
 * Klasa pomocnicza umożliwiająca dostęp do danych specyficznych dla podpisu ePUAP.
 *
 */
public class EPUAPUtils {

    private static final Logger logger = LogManager.getLogger(EPUAPUtils.class);

    private static final String signatureParseErrorMessage = "B\u0142\u0105d podczas parsowania podpisu";
    private static final String missingClaimedRoleMessage = "Niepoprawny podpis ePUAP. Brak atrybutu ClaimedRole w atrybutach podpisanych";
    private static final String invalidSignatureCountMessage = "Niepoprawny podpis ePUAP. Liczba podpis\u00f3w r\u00f3\u017cna od 1";
    private static final String signatureNotFoundMessage = "Nie znaleziono podpisu o ID: ";

    private static final String podpisZpPackage = "pl.gov.fenvoro.xml.schematy.ppzp";
    private static final String podpisZpParseErrorMessage = "B\u0142\u0105d podczas parsowania struktury PodpisZP";

    private static final String epSignatureParseErrorMessage = "B\u0142\u0105d podczas parsowania struktury EPSignature";
    private static final String epSignaturePackage = "pl.gov.fenvoro.xml.schematy.podpis_zaufany";


    /**
     * Zwraca obiekt typu PodpisZPTyp dla podpisu
     *
     * @param signatureAsStream podpis w formacie XAdES
     * @return obiekt PodpisZPTyp
     * @throws UniXAdESException z bibliteki UniXAdES
     * @throws IOException       jeśli wystąpił problem przy przetwarzaniu podpisu
     */
    public static PodpisZPTyp getPodpisZP(InputStream signatureAsStream)
            throws UniXAdESException, IOException
    {

        // A null ID means the document must contain exactly one signature.
        return getPodpisZPWithId(signatureAsStream, null);
    }

    /**
     * Zwraca obiekt typu EPSignatureType dla podpisu.
     *
     * @param signatureAsStream podpis w formacie XAdES
     * @return obiekt EPSignatureType
     * @throws UniXAdESException z biblioteki UniXAdES
     * @throws IOException       jesli wystąpił problem przy przetwarzaniu podpisu
     */
    public static EPSignatureType getEPSignatureType(InputStream signatureAsStream)
            throws UniXAdESException, IOException
    {

        return getEPSignatureTypeWithId(signatureAsStream, null);
    }

    /**
     * Zwraca obiekt typu EPSignatureType dla podpisu o zadanym ID
     *
     * @param signatureAsStream podpis w formacie XAdES
     * @param signatureId       ID szukanego podpisu
     * @return obiekt EPSignatureType
     * @throws UniXAdESException z biblioteki UniXAdES
     * @throws IOException       jeśli wystąpił problem przy przetwarzaniu podpisu
     */
    public static EPSignatureType getEPSignatureTypeWithId(InputStream signatureAsStream, String signatureId)
            throws UniXAdESException, IOException
    {

        XAdESSignature signature = parseSignature(signatureAsStream, signatureId);

        return parseEPSignature(signature);
    }

    /**
     * Zwraca obiekt typu PodpisZPTyp dla podpisu o zadanym ID
     *
     * @param signatureAsStream podpis w formacie XAdES
     * @param signatureId       ID szukanego podpisu
     * @return obiekt PodpisZPTyp
     * @throws UniXAdESException z biblioteki UniXAdES
     * @throws IOException       jeśli wystąpił problem przy przetwarzaniu podpisu
     */
    public static PodpisZPTyp getPodpisZPWithId(InputStream signatureAsStream, String signatureId)
            throws UniXAdESException, IOException
    {

        XAdESSignature signature = parseSignature(signatureAsStream, signatureId);

        return parsePodpisZP(signature);
    }


    /**
     * Zwraca obiekt XadESSignature dla podpisu o zadanym ID
     *
     * @param signatureStream podpis w formacie XAdES
     * @param signatureId     ID szukanego podpisu
     * @return obiekt XadESSignature
     * @throws UniXAdESException jeśli wystąpił problem przy przetwarzaniu podpisu
     * @throws IOException       jeśli wystąpił problem przy odczycie podpisu
     */
    private static XAdESSignature parseSignature(InputStream signatureStream, String signatureId)
            throws IOException, UniXAdESException
    {

        try {
            List<XAdESSignature> list = SignatureUtil.parseSignatures(SignatureUtil.parseSignature(signatureStream), true);

            // Without an ID the document must hold exactly one signature; zero or several are
            // rejected. With an ID any count is allowed and the ID match decides.
            if (signatureId == null && list.size() != 1) {
                throw new IllegalArgumentException(invalidSignatureCountMessage);
            }

            XAdESSignature signature = selectSignature(signatureId, list);

            return signature;

        } catch (MarshalException | ParserConfigurationException | SAXException me) {
            // Only parsing errors are wrapped. IllegalArgumentException from the count and ID
            // checks, and IOException from reading, reach the caller unchanged.
            logger.error(signatureParseErrorMessage, me);
            throw new UniXAdESException(me);
        }
    }

    /**
     * Wybiera z listy podpis o zadanym ID (przy kilku pasujących - ostatni).
     * W sytuacji braku zdefiniowania id szukanego zwraca pierwszy podpis z listy.
     *
     * @param signatureId    szukane ID podpisu
     * @param signaturesList lista podpisów
     * @return odnaleziony podpis
     */
    private static XAdESSignature selectSignature(String signatureId, List<XAdESSignature> signaturesList) {

        XAdESSignature signature = null;

        if (signatureId == null) {
            // Reached only from parseSignature, which has already checked that a null ID means the
            // list has exactly one element, so get(0) cannot fail.
            signature = signaturesList.get(0);
        } else {

            // There is no break, so when several signatures share the ID the last one wins.
            for (XAdESSignature singleSignature : signaturesList) {
                if (signatureId.equals(singleSignature.getId())) {
                    signature = singleSignature;
                }
            }
        }

        // Also reached when no signature carries the requested ID.
        if (signature == null) {
            throw new IllegalArgumentException(signatureNotFoundMessage + signatureId);
        }
        return signature;
    }

    /**
     * Zwraca obiekt typu PodpisZPTyp wyodrębniony z obiektu XAdESSignature
     *
     * @param signature podpis
     * @return obiekt PodpisZPTyp
     * @throws UniXAdESException jesli wystąpił problem
     */
    private static PodpisZPTyp parsePodpisZP(XAdESSignature signature)
            throws UniXAdESException
    {

        try {
            // The cast assumes the first qualifying ClaimedRole node unmarshals to PodpisZPTyp. A
            // missing ClaimedRole arrives as IllegalArgumentException and is rethrown as
            // UniXAdESException.
            return (PodpisZPTyp) (extractJaxbElement(signature, podpisZpPackage, 0)).getValue();

        } catch (JAXBException | IllegalArgumentException je) {
            logger.error(podpisZpParseErrorMessage, je);
            throw new UniXAdESException(je);
        }
    }

    /**
     * Zwraca obiekt typu EPSignatureType wyodrębniony z obiektu XAdESSignature
     *
     * @param signature podpis
     * @return obiekt EPSignatureType
     * @throws UniXAdESException jesli wystąpił problem
     */
    private static EPSignatureType parseEPSignature(XAdESSignature signature)
            throws UniXAdESException
    {

        try {
            // The same extraction as for PodpisZP, from the second qualifying node when there are
            // two; the node must unmarshal to EPSignatureType, and one from the other schema fails.
            return (EPSignatureType) (extractJaxbElement(signature, epSignaturePackage, 1)).getValue();

        } catch (JAXBException | IllegalArgumentException je) {
            logger.error(epSignatureParseErrorMessage, je);
            throw new UniXAdESException(je);
        }
    }

    /**
     * Zwraca obiekt typu JAXB wyodrebniony z obiektu XAdESSignature
     *
     * @param signature     obiekt XAdESSignature
     * @param packageName   nazwa pakietu w którym znajduje się klasa *Typ
     * @param elementNumber numer elementu w którym może znajdować się XML
     * @return obiekt typu JAXB
     */
    private static JAXBElement<?> extractJaxbElement(XAdESSignature signature, String packageName, int elementNumber) throws JAXBException {

        ClaimedRole claimedRole = getClaimedRole(signature);

        // The context is built from a package name, so that package must provide the JAXB
        // ObjectFactory or index for its types. A new context is created on every call.
        JAXBContext context = JAXBContext.newInstance(packageName);
        Unmarshaller unmarshaller = context.createUnmarshaller();
        Node node = null;
        int qualifying = 0;

        // Raw cast: the ClaimedRole content is assumed to hold only DOMStructure entries; any
        // other entry fails with ClassCastException in the loop below.
        List<DOMStructure> nodeList = (List<DOMStructure>) (List) claimedRole.getContent();

        for (DOMStructure structure : nodeList) {

            // Text nodes and empty elements are skipped. Of the elements with both attributes and
            // children, the one at elementNumber is unmarshalled, or the last one when there are
            // fewer. If no node qualifies, the method throws IllegalArgumentException.
            if (structure.getNode().hasAttributes() && structure.getNode().hasChildNodes()) {
                node = structure.getNode();
                if (qualifying++ == elementNumber) {
                    break;
                }
            }
        }

        if (node == null) {
            throw new IllegalArgumentException(missingClaimedRoleMessage);
        }

        return (JAXBElement<?>) unmarshaller.unmarshal(node);
    }

    /**
     * Zwraca atrybut ClaimedRole z podpisanych właściwości podpisu.
     *
     * @param signature podpis
     * @return obiekt ClaimedRole
     * @throws IllegalArgumentException jeśli podpis nie zawiera atrybutu ClaimedRole
     */
    private static ClaimedRole getClaimedRole(XAdESSignature signature) {

        ClaimedRole claimedRole = null;
        // A null at any level on the path (qualifying properties, signed properties, signed
        // signature properties, signer role, claimed roles) ends as the missing-ClaimedRole error
        // below.
        QualifyingProperties qualifyingProperties = signature.getQualifyingProperties();

        if (qualifyingProperties != null) {
            claimedRole = claimedRoleFromQualifiedProperties(qualifyingProperties);
        }

        if (claimedRole == null) {
            throw new IllegalArgumentException(missingClaimedRoleMessage);
        }

        return claimedRole;
    }

    private static ClaimedRole claimedRoleFromQualifiedProperties(QualifyingProperties qualifyingProperties) {

        SignedProperties signedProperties = qualifyingProperties.getSignedProperties();

        if (signedProperties != null) {
            return claimedRoleFromSignedProperties(signedProperties);
        }
        return null;
    }

    private static ClaimedRole claimedRoleFromSignedProperties(SignedProperties signedProperties) {

        iaik.xml.crypto.xades.SignedSignatureProperties signedSignatureProperties = signedProperties.getSignedSignatureProperties();

        if (signedSignatureProperties != null) {

            SignerRole signerRole = signedSignatureProperties.getSignerRole();

            if (signerRole != null) {
                return claimedRoleFromSignerRole(signerRole);
            }
        }
        return null;
    }

    private static ClaimedRole claimedRoleFromSignerRole(SignerRole signerRole) {
        List claimedRoles = signerRole.getClaimedRoles();
        if (claimedRoles != null) {
            // More than one ClaimedRole is rejected, reusing the signature-count message. An empty
            // list ends as the missing-ClaimedRole error.
            if (claimedRoles.isEmpty()) {
                return null;
            }
            if (claimedRoles.size() > 1) {
                throw new IllegalArgumentException(invalidSignatureCountMessage);
            }
            return (ClaimedRole) claimedRoles.get(0);
        }
        return null;
    }

}
