/*
 * Builds a small XAdES signature document whose single ClaimedRole holds the given markup, and
 * checks that EPUAPUtils reads an EPSignature and a PodpisZP structure from it by
 * namespace-qualified element. EPSignature is returned as an object with typed getters, while
 * PodpisZP gives its children as DOM elements through getAny. The last checks put both structures
 * in one ClaimedRole and expect each to be read from its own element.
 */
package pl.pelritec.procertum.xades;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import pl.gov.fenvoro.xml.schematy.podpis_zaufany.NaturalPersonType;

/** Dane podpisu ePUAP z ClaimedRole podpisu XAdES, z elementami w przestrzeniach nazw schematów. */
class EPUAPUtilsTest {

    /**
     * The argument is inserted into ClaimedRole without escaping, so it must be well-formed XML;
     * the rest is fixed, with SignedProperties referenced from SignedInfo by its Id.
     */
    private static InputStream xades(String claimedRole) {
        return new ByteArrayInputStream(("<ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" Id=\"S\"><ds:SignedInfo>"
                + "<ds:CanonicalizationMethod Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"/>"
                + "<ds:SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\"/>"
                + "<ds:Reference URI=\"#P\"><ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/>"
                + "<ds:DigestValue>AA==</ds:DigestValue></ds:Reference></ds:SignedInfo><ds:SignatureValue>AA==</ds:SignatureValue>"
                + "<ds:Object><xades:QualifyingProperties xmlns:xades=\"http://uri.etsi.org/01903/v1.3.2#\" Target=\"#S\">"
                + "<xades:SignedProperties Id=\"P\"><xades:SignedSignatureProperties><xades:SignerRole><xades:ClaimedRoles>"
                + "<xades:ClaimedRole>" + claimedRole + "</xades:ClaimedRole></xades:ClaimedRoles></xades:SignerRole>"
                + "</xades:SignedSignatureProperties></xades:SignedProperties></xades:QualifyingProperties></ds:Object></ds:Signature>")
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * EPSignature in its own namespace with the NaturalPerson fields read back through
     * getNaturalPerson.
     */
    private static final String EP_SIGNATURE = "<pz:EPSignature xmlns:pz=\"http://fenvoro.gov.pl/xml/schematy/podpis_zaufany/\">"
            + "<pz:NaturalPerson><pz:CurrentFamilyName>Testowy</pz:CurrentFamilyName><pz:FirstName>Jan</pz:FirstName>"
            + "<pz:DateOfBirth>1980-01-01</pz:DateOfBirth><pz:PersonalIdentifier>80010100000</pz:PersonalIdentifier>"
            + "</pz:NaturalPerson></pz:EPSignature>";
    /**
     * PodpisZP in a different namespace; its DaneZP child comes back as a DOM Element in getAny.
     */
    private static final String PODPIS_ZP = "<ppzp:PodpisZP xmlns:ppzp=\"http://fenvoro.gov.pl/xml/schematy/ppzp/\">"
            + "<ppzp:DaneZP><ppzp:Imie>Jan</ppzp:Imie><ppzp:Nazwisko>Testowy</ppzp:Nazwisko></ppzp:DaneZP></ppzp:PodpisZP>";

    @Test
    void namesFromNamespaceQualifiedEPSignatureAndPodpisZP() throws Exception {
        NaturalPersonType person = EPUAPUtils.getEPSignatureType(xades(EP_SIGNATURE)).getNaturalPerson();
        assertEquals("Jan", person.getFirstName());
        assertEquals("Testowy", person.getCurrentFamilyName());

        Element dane = EPUAPUtils.getPodpisZP(xades(PODPIS_ZP)).getAny().get(0);
        // Looked up by local name under any namespace, so the element prefix makes no difference.
        assertEquals("Jan", dane.getElementsByTagNameNS("*", "Imie").item(0).getTextContent());
        assertEquals("Testowy", dane.getElementsByTagNameNS("*", "Nazwisko").item(0).getTextContent());

        // one ClaimedRole holding both structures: each is read from its own element
        assertEquals("Jan", EPUAPUtils.getEPSignatureType(xades(PODPIS_ZP + EP_SIGNATURE)).getNaturalPerson().getFirstName());
        // PodpisZP comes first and EPSignature after it in the one ClaimedRole; getAny still holds
        // a single element, so the sibling EPSignature is not counted as PodpisZP content.
        assertEquals(1, EPUAPUtils.getPodpisZP(xades(PODPIS_ZP + EP_SIGNATURE)).getAny().size());
    }
}
