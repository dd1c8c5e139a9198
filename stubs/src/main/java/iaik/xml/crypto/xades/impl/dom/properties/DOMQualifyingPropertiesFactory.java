// Part of the stand-in for the IAIK XAdES library: the "DOM" QualifyingPropertiesFactory of
// XSecProvider. It builds XAdES 1.3.2 property elements (namespace http://uri.etsi.org/01903/v1.3.2#,
// prefix "xades"; the archive time-stamp in the 1.4.1 namespace) in a scratch document; signing copies
// them into the signature's ds:Object.
package iaik.xml.crypto.xades.impl.dom.properties;

import static iaik.xml.crypto.xades.impl.dom.properties.XAdESStructure.*;

import iaik.xml.crypto.xades.*;
import iaik.xml.crypto.xades.impl.dom.properties.XAdESTypes.*;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DOMQualifyingPropertiesFactory extends QualifyingPropertiesFactory {

    private final Document doc = newDocument();

    public DOMQualifyingPropertiesFactory() {
    }

    private Element element(String localName, String id) {
        Element e = create(doc, XADES, localName);
        setAttribute(e, "Id", id);
        return e;
    }

    private static void appendAll(Element parent, List<?> items, String rename) {
        if (items != null) {
            for (Object item : items) {
                append(parent, item, rename);
            }
        }
    }

    /** Appends a list wrapped in its own element (e.g. CertRefs), unless the list is empty. */
    private static void appendList(Element parent, String listName, List<?> items, String rename) {
        if (items != null && !items.isEmpty()) {
            appendAll(add(parent, listName, null), items, rename);
        }
    }

    private static byte[] digest(DigestMethod dm, byte[] data) {
        try {
            return MessageDigest.getInstance(jcaDigest(dm.getAlgorithm())).digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static byte[] encoded(Object certOrCrl) {
        try {
            return certOrCrl instanceof X509CRL ? ((X509CRL) certOrCrl).getEncoded() : ((X509Certificate) certOrCrl).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private Element encapsulated(String localName, byte[] data, String id, String encoding) {
        Element e = element(localName, id);
        setAttribute(e, "Encoding", encoding);
        e.setTextContent(Base64.getEncoder().encodeToString(data));
        return e;
    }

    @Override
    public DataObjectFormat newDataObjectFormat(String description, ObjectIdentifier objectIdentifier, String mimeType,
            String encoding, String objectReferenceURI) {
        Element e = element("DataObjectFormat", null);
        setAttribute(e, "ObjectReference", objectReferenceURI);
        if (description != null) {
            add(e, "Description", description);
        }
        append(e, objectIdentifier, null);
        if (mimeType != null) {
            add(e, "MimeType", mimeType);
        }
        if (encoding != null) {
            add(e, "Encoding", encoding);
        }
        return new DataObjectFormatImpl(e, null);
    }

    @Override
    public SignedDataObjectProperties newSignedDataObjectProperties(List dataObjectFormats, List commitmentTypeIndications,
            List allDataObjectsTimeStamps, List individualDataObjectsTimeStamps, String id) {
        Element e = element("SignedDataObjectProperties", id);
        appendAll(e, dataObjectFormats, null);
        appendAll(e, commitmentTypeIndications, null);
        appendAll(e, allDataObjectsTimeStamps, "AllDataObjectsTimeStamp");
        appendAll(e, individualDataObjectsTimeStamps, "IndividualDataObjectsTimeStamp");
        return new SignedDataObjectPropertiesImpl(e, null);
    }

    @Override
    public ObjectIdentifier newObjectIdentifier(String identifier, Identifier.Qualifier qualifier, String description,
            List documentationReferences) {
        Element e = element("ObjectIdentifier", null);
        Element id = add(e, "Identifier", identifier);
        setAttribute(id, "Qualifier", qualifier == null ? null : qualifier.toString());
        if (description != null) {
            add(e, "Description", description);
        }
        if (documentationReferences != null && !documentationReferences.isEmpty()) {
            Element refs = add(e, "DocumentationReferences", null);
            for (Object ref : documentationReferences) {
                add(refs, "DocumentationReference", String.valueOf(ref));
            }
        }
        return new ObjectIdentifierImpl(e, null);
    }

    @Override
    public CommitmentTypeIndication newCommitmentTypeIndication(ObjectIdentifier commitmentTypeId, List objectReferences,
            List commitmentTypeQualifiers) {
        Element e = element("CommitmentTypeIndication", null);
        append(e, commitmentTypeId, "CommitmentTypeId");
        if (objectReferences == null || objectReferences.isEmpty()) {
            add(e, "AllSignedDataObjects", null);
        } else {
            for (Object ref : objectReferences) {
                add(e, "ObjectReference", String.valueOf(ref));
            }
        }
        if (commitmentTypeQualifiers != null && !commitmentTypeQualifiers.isEmpty()) {
            Element qualifiers = add(e, "CommitmentTypeQualifiers", null);
            for (Object q : commitmentTypeQualifiers) {
                if (q instanceof DOMStructure) {
                    append(add(qualifiers, "CommitmentTypeQualifier", null), q, null);
                } else {
                    add(qualifiers, "CommitmentTypeQualifier", String.valueOf(q));
                }
            }
        }
        return new CommitmentTypeIndicationImpl(e, null);
    }

    @Override
    public SignedProperties newSignedProperties(SignedSignatureProperties ssp, SignedDataObjectProperties sdop, String id) {
        Element e = element("SignedProperties", id);
        append(e, ssp, null);
        append(e, sdop, null);
        return new SignedPropertiesImpl(e, null);
    }

    private <T extends XAdESTimeStampImpl> T timeStamp(T ts, List includes, CanonicalizationMethod c14n, String encapsulatedTimeStampId) {
        if (includes != null) {
            for (Object include : includes) {
                setAttribute(add(ts.getElement(), "Include", null), "URI", String.valueOf(include));
            }
        }
        if (c14n != null) {
            add(ts.getElement(), DS, "CanonicalizationMethod", null).setAttributeNS(null, "Algorithm", c14n.getAlgorithm());
        }
        ts.encapsulatedTimeStampId = encapsulatedTimeStampId;
        return ts;
    }

    @Override
    public SignatureTimeStamp newSignatureTimeStamp(List includes, CanonicalizationMethod c14n, String id, String encapsulatedTimeStampId) {
        return timeStamp(new SignatureTimeStampImpl(element("SignatureTimeStamp", id), null), includes, c14n, encapsulatedTimeStampId);
    }

    @Override
    public RefsOnlyTimeStamp newRefsOnlyTimeStamp(List includes, CanonicalizationMethod c14n, String id, String encapsulatedTimeStampId) {
        return timeStamp(new RefsOnlyTimeStampImpl(element("RefsOnlyTimeStamp", id), null), includes, c14n, encapsulatedTimeStampId);
    }

    @Override
    public SigAndRefsTimeStamp newSigAndRefsTimeStamp(List includes, CanonicalizationMethod c14n, String id, String encapsulatedTimeStampId) {
        return timeStamp(new SigAndRefsTimeStampImpl(element("SigAndRefsTimeStamp", id), null), includes, c14n, encapsulatedTimeStampId);
    }

    /** The archive time-stamp is the XAdES 1.4.1 element (xades141:ArchiveTimeStamp). */
    @Override
    public ArchiveTimeStamp newArchiveTimeStamp(List includes, CanonicalizationMethod c14n, String id, String encapsulatedTimeStampId) {
        Element e = create(doc, XADES141, "ArchiveTimeStamp");
        setAttribute(e, "Id", id);
        return timeStamp(new ArchiveTimeStampImpl(e, null), includes, c14n, encapsulatedTimeStampId);
    }

    private Element cert(String uri, X509Certificate cert, DigestMethod digestMethod) {
        Element e = element("Cert", null);
        setAttribute(e, "URI", uri);
        appendDigest(add(e, "CertDigest", null), digestMethod.getAlgorithm(), digest(digestMethod, encoded(cert)));
        return e;
    }

    @Override
    public CertID newCertID(String uri, X509Certificate cert, DigestMethod digestMethod) {
        Element e = cert(uri, cert, digestMethod);
        Element issuerSerial = add(e, "IssuerSerial", null);
        add(issuerSerial, DS, "X509IssuerName", cert.getIssuerX500Principal().getName());
        add(issuerSerial, DS, "X509SerialNumber", cert.getSerialNumber().toString());
        return new CertIDImpl(e, null);
    }

    @Override
    public CertIDV2 newCertIDV2(String uri, X509Certificate cert, DigestMethod digestMethod, boolean includeIssuerSerial) {
        Element e = cert(uri, cert, digestMethod);
        if (includeIssuerSerial) {
            GeneralNames issuer = new GeneralNames(new GeneralName(X500Name.getInstance(cert.getIssuerX500Principal().getEncoded())));
            try {
                byte[] der = new org.bouncycastle.asn1.x509.IssuerSerial(issuer, new ASN1Integer(cert.getSerialNumber())).getEncoded("DER");
                add(e, "IssuerSerialV2", Base64.getEncoder().encodeToString(der));
            } catch (IOException ex) {
                throw new IllegalArgumentException(ex.getMessage(), ex);
            }
        }
        return new CertIDV2Impl(e, null);
    }

    @Override
    public CompleteCertificateRefs newCompleteCertificateRefs(List certIDs, String id) {
        Element e = element("CompleteCertificateRefs", id);
        appendAll(add(e, "CertRefs", null), certIDs, null);
        return new CompleteCertificateRefsImpl(e, null);
    }

    @Override
    public CRLRef newCRLRef(X509CRL crl, DigestMethod digestMethod, String uri) {
        Element e = element("CRLRef", null);
        appendDigest(add(e, "DigestAlgAndValue", null), digestMethod.getAlgorithm(), digest(digestMethod, encoded(crl)));
        Element identifier = add(e, "CRLIdentifier", null);
        setAttribute(identifier, "URI", uri);
        add(identifier, "Issuer", crl.getIssuerX500Principal().getName());
        add(identifier, "IssueTime", formatDate(crl.getThisUpdate()));
        byte[] number = crl.getExtensionValue("2.5.29.20");
        if (number != null) {
            try {
                BigInteger value = ASN1Integer.getInstance(JcaX509ExtensionUtils.parseExtensionValue(number)).getValue();
                add(identifier, "Number", value.toString());
            } catch (IOException ex) {
                throw new IllegalArgumentException("Invalid CRL number: " + ex.getMessage(), ex);
            }
        }
        return new CRLRefImpl(e, null);
    }

    private OCSPRef ocspRef(Object identifier, DigestMethod digestMethod, byte[] response) {
        Element e = element("OCSPRef", null);
        append(e, identifier, null);
        appendDigest(add(e, "DigestAlgAndValue", null), digestMethod.getAlgorithm(), digest(digestMethod, response));
        return new OCSPRefImpl(e, null);
    }

    @Override
    public OCSPRef newOCSPRef(OCSPIdentifier ocspId, DigestMethod digestMethod, InputStream ocspResponse) {
        try {
            return ocspRef(ocspId, digestMethod, IOUtils.toByteArray(ocspResponse));
        } catch (IOException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    /** The identifier is read from the response itself: responder and production time. */
    @Override
    public OCSPRef newOCSPRef(byte[] ocspResponse, DigestMethod digestMethod, String uri) {
        try {
            BasicOCSPResp basic = (BasicOCSPResp) new OCSPResp(ocspResponse).getResponseObject();
            ResponderID responder = basic.getResponderId().toASN1Primitive();
            OCSPIdentifierImpl id = responder.getName() != null
                    ? new OCSPIdentifierImpl(new X500Principal(responder.getName().getEncoded()).getName(), basic.getProducedAt(), uri)
                    : new OCSPIdentifierImpl(responder.getKeyHash(), basic.getProducedAt(), uri);
            return ocspRef(id, digestMethod, ocspResponse);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Not a basic OCSP response: " + ex.getMessage(), ex);
        }
    }

    @Override
    public CompleteRevocationRefs newCompleteRevocationRefs(List crlRefs, List ocspRefs, List otherRefs, String id) {
        Element e = element("CompleteRevocationRefs", id);
        appendList(e, "CRLRefs", crlRefs, null);
        appendList(e, "OCSPRefs", ocspRefs, null);
        appendList(e, "OtherRefs", otherRefs, null);
        return new CompleteRevocationRefsImpl(e, null);
    }

    @Override
    public EncapsulatedX509Certificate newEncapsulatedX509Certificate(X509Certificate cert, String id, String encoding) {
        return new EncapsulatedX509CertificateImpl(encapsulated("EncapsulatedX509Certificate", encoded(cert), id, encoding), null);
    }

    @Override
    public CertificateValues newCertificateValues(List values, String id) {
        Element e = element("CertificateValues", id);
        appendAll(e, values, null);
        return new CertificateValuesImpl(e, null);
    }

    @Override
    public EncapsulatedCRLValue newEncapsulatedCRLValue(X509CRL crl, String id, String encoding) {
        return new EncapsulatedCRLValueImpl(encapsulated("EncapsulatedCRLValue", encoded(crl), id, encoding), null);
    }

    @Override
    public EncapsulatedOCSPValue newEncapsulatedOCSPValue(byte[] ocspResponse, String id, String encoding) {
        return new EncapsulatedOCSPValueImpl(encapsulated("EncapsulatedOCSPValue", ocspResponse, id, encoding), null);
    }

    @Override
    public RevocationValues newRevocationValues(List crlValues, List ocspValues, List otherValues, String id) {
        Element e = element("RevocationValues", id);
        appendList(e, "CRLValues", crlValues, null);
        appendList(e, "OCSPValues", ocspValues, null);
        appendList(e, "OtherValues", otherValues, null);
        return new RevocationValuesImpl(e, null);
    }

    @Override
    public UnsignedSignatureProperties newUnsignedSignatureProperties(List signatureTimeStamps, List counterSignatures,
            CompleteCertificateRefs ccr, CompleteRevocationRefs crr, AttributeCertificateRefs acr, AttributeRevocationRefs arr,
            List refsTimeStamps, CertificateValues cv, RevocationValues rv, AttrAuthoritiesCertValues aacv,
            AttributeRevocationValues arv, List archiveTimeStamps, String id) {
        Element e = element("UnsignedSignatureProperties", id);
        appendAll(e, counterSignatures, null);
        appendAll(e, signatureTimeStamps, null);
        append(e, ccr, null);
        append(e, crr, null);
        append(e, acr, null);
        append(e, arr, null);
        appendAll(e, refsTimeStamps, null);
        append(e, cv, null);
        append(e, rv, null);
        append(e, aacv, null);
        append(e, arv, null);
        appendAll(e, archiveTimeStamps, null);
        return new UnsignedSignaturePropertiesImpl(e, null);
    }

    @Override
    public UnsignedProperties newUnsignedProperties(UnsignedSignatureProperties usp, UnsignedDataObjectProperties udop, String id) {
        Element e = element("UnsignedProperties", id);
        append(e, usp, null);
        append(e, udop, null);
        return new UnsignedPropertiesImpl(e, null);
    }

    @Override
    public QualifyingProperties newQualifyingProperties(SignedProperties sp, UnsignedProperties up, String target, String id) {
        Element e = element("QualifyingProperties", id);
        setAttribute(e, "Target", target);
        declareNamespaces(e, null);
        append(e, sp, null);
        append(e, up, null);
        return new QualifyingPropertiesImpl(e, null);
    }

    @Override
    public ClaimedRole newClaimedRole(List content) {
        Element e = element("ClaimedRole", null);
        if (content != null) {
            for (Object item : content) {
                if (item instanceof DOMStructure) {
                    append(e, item, null);
                } else {
                    e.appendChild(doc.createTextNode(String.valueOf(item)));
                }
            }
        }
        return new ClaimedRoleImpl(e, null);
    }

    @Override
    public SignerRole newSignerRole(List claimedRoles, List certifiedRoles) {
        Element e = element("SignerRole", null);
        appendList(e, "ClaimedRoles", claimedRoles, null);
        appendList(e, "CertifiedRoles", certifiedRoles, "CertifiedRole");
        return new SignerRoleImpl(e, null);
    }

    @Override
    public SignerRoleV2 newSignerRoleV2(List claimedRoles, List certifiedRoles, List signedAssertions) {
        Element e = element("SignerRoleV2", null);
        appendList(e, "ClaimedRoles", claimedRoles, null);
        appendList(e, "CertifiedRolesV2", certifiedRoles, null);
        appendList(e, "SignedAssertions", signedAssertions, "SignedAssertion");
        return new SignerRoleV2Impl(e, null);
    }

    @Override
    public CertifiedRoleV2 newCertifiedRoleV2(X509AttributeCertificate ac) {
        Element e = element("CertifiedRole", null);
        append(e, ac, null);
        return new CertifiedRoleV2Impl(e, null);
    }

    @Override
    public javax.xml.crypto.XMLStructure newCertifiedRole(byte[] attributeCertificate, String id, String encoding) {
        return new CertifiedRoleV2Impl(encapsulated("CertifiedRole", attributeCertificate, id, encoding), null);
    }

    private static void place(Element e, String city, List<?> streetAddress, String stateOrProvince, String postalCode, String countryName) {
        if (city != null) {
            add(e, "City", city);
        }
        if (streetAddress != null) {
            for (Object line : streetAddress) {
                add(e, "StreetAddress", String.valueOf(line));
            }
        }
        if (stateOrProvince != null) {
            add(e, "StateOrProvince", stateOrProvince);
        }
        if (postalCode != null) {
            add(e, "PostalCode", postalCode);
        }
        if (countryName != null) {
            add(e, "CountryName", countryName);
        }
    }

    @Override
    public SignatureProductionPlace newSignatureProductionPlace(String city, String stateOrProvince, String postalCode, String countryName) {
        Element e = element("SignatureProductionPlace", null);
        place(e, city, null, stateOrProvince, postalCode, countryName);
        return new SignatureProductionPlaceImpl(e, null);
    }

    @Override
    public SignatureProductionPlaceV2 newSignatureProductionPlaceV2(String city, String stateOrProvince, String postalCode,
            String countryName, List streetAddress) {
        Element e = element("SignatureProductionPlaceV2", null);
        place(e, city, streetAddress, stateOrProvince, postalCode, countryName);
        return new SignatureProductionPlaceV2Impl(e, null);
    }

    @Override
    public SigningCertificate newSigningCertificate(List certIDs) {
        Element e = element("SigningCertificate", null);
        appendAll(e, certIDs, null);
        return new SigningCertificateImpl(e, null);
    }

    @Override
    public SigningCertificateV2 newSigningCertificateV2(List certIDs) {
        Element e = element("SigningCertificateV2", null);
        appendAll(e, certIDs, null);
        return new SigningCertificateV2Impl(e, null);
    }

    private Element signedSignatureProperties(SigningTime st, Object sc, Object spi, Object spp, Object sr, String id) {
        Element e = element("SignedSignatureProperties", id);
        if (st instanceof DOMStructure) {
            append(e, st, null);
        } else if (st != null) {
            add(e, "SigningTime", formatDate(st.getDate()));
        }
        append(e, sc, null);
        append(e, spi, null);
        append(e, spp, null);
        append(e, sr, null);
        return e;
    }

    @Override
    public SignedSignatureProperties newSignedSignatureProperties(SigningTime st, SigningCertificate sc,
            SignaturePolicyIdentifier spi, SignatureProductionPlace spp, SignerRole sr, String id) {
        return new SignedSignaturePropertiesImpl(signedSignatureProperties(st, sc, spi, spp, sr, id), null);
    }

    @Override
    public SignedSignatureProperties newSignedSignatureProperties(SigningTime st, SigningCertificateV2 sc,
            SignaturePolicyIdentifier spi, SignatureProductionPlaceV2 spp, SignerRoleV2 sr, String id) {
        return new SignedSignaturePropertiesImpl(signedSignatureProperties(st, sc, spi, spp, sr, id), null);
    }
}
