// Part of the stand-in for the IAIK XAdES library: DOM-backed implementations of the XAdES property
// types (ETSI TS 101 903 v1.3.2 elements), each reading its values from its element.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.*;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Nested classes wrap XAdES elements and read their values from the DOM on every getter call,
 * finding children by local name only, so a missing single element gives null through wrap and
 * missing repeated ones give an empty list through wrapAll. The signature passed to a constructor
 * is handed down to the nested property wrappers a getter creates; it is null for factory-made
 * objects, which then get a bare ObjectReference and no counter signature. validateCert checks a
 * Cert element by digest first, then, when a serial number is given, by serial and issuer name.
 * Several classes hold only a constructor and expose nothing beyond their element.
 */
public final class XAdESTypes {

    private XAdESTypes() {
    }

    static <T> List<T> wrapAll(List<Element> elements, java.util.function.Function<Element, T> wrapper) {
        List<T> result = new ArrayList<>();
        for (Element e : elements) {
            result.add(wrapper.apply(e));
        }
        return result;
    }

    static <T> T wrap(Element e, java.util.function.Function<Element, T> wrapper) {
        return e == null ? null : wrapper.apply(e);
    }

    /** Digest and issuer/serial check of a Cert element against certificate octets. */
    static boolean validateCert(Element cert, Data certData, BigInteger serial, String issuer) throws XMLSignatureException {
        try {
            byte[] encoded = IOUtils.toByteArray(((OctetStreamData) certData).getOctetStream());
            Element certDigest = XAdESStructure.child(cert, "CertDigest");
            if (certDigest == null) {
                return false;
            }
            DigestAlgAndValueImpl digest = new DigestAlgAndValueImpl(certDigest, null);
            MessageDigest md = MessageDigest.getInstance(XAdESStructure.jcaDigest(digest.algorithm()));
            if (!MessageDigest.isEqual(md.digest(encoded), digest.getDigestValue())) {
                return false;
            }
            if (serial == null) {
                return true;
            }
            java.security.cert.X509Certificate x509 = (java.security.cert.X509Certificate) CertificateFactory
                    .getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
            return serial.equals(x509.getSerialNumber()) && issuerMatches(issuer, x509);
        } catch (IOException | GeneralSecurityException | IllegalArgumentException | ClassCastException e) {
            throw new XMLSignatureException(e);
        }
    }

    /** An issuer name X500Principal cannot read (unknown keywords) does not match. */
    private static boolean issuerMatches(String issuer, java.security.cert.X509Certificate cert) {
        try {
            return issuer == null || new X500Principal(issuer).equals(cert.getIssuerX500Principal());
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static class QualifyingPropertiesImpl extends XAdESStructure implements QualifyingProperties {
        public QualifyingPropertiesImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }

        public SignedProperties getSignedProperties() {
            return wrap(child("SignedProperties"), e -> new SignedPropertiesImpl(e, signature));
        }

        public UnsignedProperties getUnsignedProperties() {
            return wrap(child("UnsignedProperties"), e -> new UnsignedPropertiesImpl(e, signature));
        }
    }

    public static class SignedPropertiesImpl extends XAdESStructure implements SignedProperties {
        public SignedPropertiesImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }

        public SignedSignatureProperties getSignedSignatureProperties() {
            return wrap(child("SignedSignatureProperties"), e -> new SignedSignaturePropertiesImpl(e, signature));
        }

        public SignedDataObjectProperties getSignedDataObjectProperties() {
            return wrap(child("SignedDataObjectProperties"), e -> new SignedDataObjectPropertiesImpl(e, signature));
        }
    }

    public static class SignedSignaturePropertiesImpl extends XAdESStructure implements SignedSignatureProperties {
        public SignedSignaturePropertiesImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }

        public SigningTime getSigningTime() {
            return wrap(child("SigningTime"), e -> new SigningTimeImpl(e, signature));
        }

        public SigningCertificate getSigningCertificate() {
            return wrap(child("SigningCertificate"), e -> new SigningCertificateImpl(e, signature));
        }

        public SigningCertificateV2 getSigningCertificateV2() {
            return wrap(child("SigningCertificateV2"), e -> new SigningCertificateV2Impl(e, signature));
        }

        public SignaturePolicyIdentifier getSignaturePolicyIdentifier() {
            return wrap(child("SignaturePolicyIdentifier"), e -> new SignaturePolicyIdentifierImpl(e, signature));
        }

        public SignatureProductionPlace getSignatureProductionPlace() {
            Element v1 = child("SignatureProductionPlace");
            return v1 != null ? new SignatureProductionPlaceImpl(v1, signature)
                    : wrap(child("SignatureProductionPlaceV2"), e -> new SignatureProductionPlaceV2Impl(e, signature));
        }

        public SignerRole getSignerRole() {
            Element v1 = child("SignerRole");
            return v1 != null ? new SignerRoleImpl(v1, signature)
                    : wrap(child("SignerRoleV2"), e -> new SignerRoleV2Impl(e, signature));
        }
    }

    public static class SigningTimeImpl extends XAdESStructure implements SigningTime {
        public SigningTimeImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }

        /** A detached xades:SigningTime element holding the given time in UTC. */
        public SigningTimeImpl(Date date) {
            this(newDocument().createElementNS(XADES, "xades:SigningTime"), null);
            element.setTextContent(formatDate(date));
        }

        public Date getDate() {
            return parseDate(element.getTextContent().trim());
        }
    }

    public static class SigningCertificateImpl extends XAdESStructure implements SigningCertificate {
        public SigningCertificateImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }

        public List getCertIDs() {
            return wrapAll(children(element, "Cert"), e -> new CertIDImpl(e, signature));
        }
    }

    public static class CertIDImpl extends XAdESStructure implements CertID {
        public CertIDImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }

        public IssuerSerial getIssuerSerial() {
            return wrap(child("IssuerSerial"), e -> new IssuerSerialImpl(e, signature));
        }

        public DigestAlgAndValue getCertDigest() {
            return wrap(child("CertDigest"), e -> new DigestAlgAndValueImpl(e, signature));
        }

        public boolean validate(javax.xml.crypto.XMLCryptoContext ctx, Data certData) throws XMLSignatureException {
            IssuerSerial is = getIssuerSerial();
            return validateCert(element, certData, is == null ? null : is.getSerialNumber(), is == null ? null : is.getIssuerName());
        }
    }

    public static class IssuerSerialImpl extends XAdESStructure implements IssuerSerial {
        public IssuerSerialImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }

        public String getIssuerName() {
            return text("X509IssuerName");
        }

        public BigInteger getSerialNumber() {
            return serial(text("X509SerialNumber"));
        }
    }

    /** xades:IssuerSerialV2: the DER IssuerSerial structure of RFC 5035, base64-encoded. */
    public static class IssuerSerialV2Impl extends XAdESStructure implements IssuerSerialV2 {
        public IssuerSerialV2Impl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }

        private org.bouncycastle.asn1.x509.IssuerSerial decode() {
            return org.bouncycastle.asn1.x509.IssuerSerial.getInstance(base64(element));
        }

        public String getIssuerName() {
            for (org.bouncycastle.asn1.x509.GeneralName name : decode().getIssuer().getNames()) {
                if (name.getTagNo() == org.bouncycastle.asn1.x509.GeneralName.directoryName) {
                    try {
                        return new X500Principal(name.getName().toASN1Primitive().getEncoded()).getName();
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            return null;
        }

        public BigInteger getSerialNumber() {
            return decode().getSerial().getValue();
        }
    }

    public static class DigestAlgAndValueImpl extends XAdESStructure implements DigestAlgAndValue {
        public DigestAlgAndValueImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }

        String algorithm() {
            Element dm = child("DigestMethod");
            return dm == null ? null : dm.getAttribute("Algorithm");
        }

        public DigestMethod getDigestMethod() {
            try {
                return XMLSignatureFactory.getInstance("DOM", "XMLDSig").newDigestMethod(algorithm(), null);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        public byte[] getDigestValue() {
            return base64(child("DigestValue"));
        }
    }

    public static class SignaturePolicyIdentifierImpl extends XAdESStructure implements SignaturePolicyIdentifier {
        public SignaturePolicyIdentifierImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }
    }

    public static class SignatureProductionPlaceImpl extends XAdESStructure implements SignatureProductionPlace {
        public SignatureProductionPlaceImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }
    }

    public static class SignatureProductionPlaceV2Impl extends XAdESStructure
            implements SignatureProductionPlaceV2, SignatureProductionPlace {
        public SignatureProductionPlaceV2Impl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }
    }

    public static class SignerRoleImpl extends XAdESStructure implements SignerRole {
        public SignerRoleImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }

        public List getClaimedRoles() {
            return wrapAll(listed("ClaimedRoles", "ClaimedRole"), e -> new ClaimedRoleImpl(e, signature));
        }
    }

    public static class SignerRoleV2Impl extends SignerRoleImpl implements SignerRoleV2 {
        public SignerRoleV2Impl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }
    }

    public static class ClaimedRoleImpl extends XAdESStructure implements ClaimedRole {
        public ClaimedRoleImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }

        /** The role's content: one DOMStructure per child node. */
        public List getContent() {
            List<DOMStructure> content = new ArrayList<>();
            for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
                content.add(new DOMStructure(n));
            }
            return content;
        }
    }

    public static class CertifiedRoleV2Impl extends XAdESStructure implements CertifiedRoleV2 {
        public CertifiedRoleV2Impl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }
    }

    public static class SignedDataObjectPropertiesImpl extends XAdESStructure implements SignedDataObjectProperties {
        public SignedDataObjectPropertiesImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }

        public List getDataObjectFormats() {
            return wrapAll(children(element, "DataObjectFormat"), e -> new DataObjectFormatImpl(e, signature));
        }

        public List getCommitmentTypeIndications() {
            return wrapAll(children(element, "CommitmentTypeIndication"), e -> new CommitmentTypeIndicationImpl(e, signature));
        }

        public List getAllDataObjectsTimeStamps() {
            return wrapAll(children(element, "AllDataObjectsTimeStamp"), e -> new XAdESTimeStampImpl(e, signature));
        }

        public List getIndividualDataObjectsTimeStamps() {
            return wrapAll(children(element, "IndividualDataObjectsTimeStamp"), e -> new XAdESTimeStampImpl(e, signature));
        }
    }

    public static class DataObjectFormatImpl extends XAdESStructure implements DataObjectFormat {
        public DataObjectFormatImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }

        public String getDescription() {
            return text("Description");
        }

        public ObjectIdentifier getObjectIdentifier() {
            return wrap(child("ObjectIdentifier"), e -> new ObjectIdentifierImpl(e, signature));
        }

        public String getMIMEType() {
            return text("MimeType");
        }

        public String getEncoding() {
            return text("Encoding");
        }

        /**
         * The signed reference whose Id the ObjectReference attribute names, seen with that
         * attribute as its URI (callers read the "#Id" form); for a factory-made object, or when no
         * reference carries the Id, a reference holding only that URI and Id.
         */
        public Reference getObjectReference() {
            String uri = attribute("ObjectReference");
            if (uri == null) {
                return null;
            }
            String id = uri.startsWith("#") ? uri.substring(1) : uri;
            Reference target = null;
            if (signature != null) {
                for (Object ref : signature.getSignedInfo().getReferences()) {
                    if (id.equals(((Reference) ref).getId())) {
                        target = (Reference) ref;
                    }
                }
            }
            return new ObjectReference(uri, id, target);
        }
    }

    /** A data object's reference as DataObjectFormat names it: its URI is the ObjectReference value. */
    private static final class ObjectReference implements Reference {
        private final String uri;
        private final String id;
        private final Reference target;

        ObjectReference(String uri, String id, Reference target) {
            this.uri = uri;
            this.id = id;
            this.target = target;
        }

        public String getURI() {
            return uri;
        }

        public String getId() {
            return id;
        }

        public String getType() {
            return target == null ? null : target.getType();
        }

        public List getTransforms() {
            return target == null ? java.util.Collections.emptyList() : target.getTransforms();
        }

        public DigestMethod getDigestMethod() {
            return target == null ? null : target.getDigestMethod();
        }

        public byte[] getDigestValue() {
            return target == null ? null : target.getDigestValue();
        }

        public byte[] getCalculatedDigestValue() {
            return target == null ? null : target.getCalculatedDigestValue();
        }

        public boolean validate(javax.xml.crypto.dsig.XMLValidateContext context) throws XMLSignatureException {
            if (target == null) {
                throw new XMLSignatureException("No signed reference with Id " + id);
            }
            return target.validate(context);
        }

        public Data getDereferencedData() {
            return target == null ? null : target.getDereferencedData();
        }

        public java.io.InputStream getDigestInputStream() {
            return target == null ? null : target.getDigestInputStream();
        }

        public boolean isFeatureSupported(String feature) {
            return target != null && target.isFeatureSupported(feature);
        }
    }

    public static class ObjectIdentifierImpl extends XAdESStructure implements ObjectIdentifier {
        public ObjectIdentifierImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }

        public Identifier getIdentifer() {
            return wrap(child("Identifier"), e -> new IdentifierImpl(e, signature));
        }

        public Identifier.Qualifier getQualifier() {
            Element id = child("Identifier");
            return id == null ? null : Identifier.Qualifier.forValue(id.getAttribute("Qualifier"));
        }

        public String getDescription() {
            return text("Description");
        }

        public List getDocumentationReferences() {
            List<String> refs = new ArrayList<>();
            for (Element e : listed("DocumentationReferences", "DocumentationReference")) {
                refs.add(e.getTextContent().trim());
            }
            return refs;
        }
    }

    public static class IdentifierImpl extends XAdESStructure implements Identifier {
        public IdentifierImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }

        public String getURI() {
            return element.getTextContent().trim();
        }
    }

    public static class CommitmentTypeIndicationImpl extends XAdESStructure implements CommitmentTypeIndication {
        public CommitmentTypeIndicationImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }
    }

    public static class UnsignedPropertiesImpl extends XAdESStructure implements UnsignedProperties {
        public UnsignedPropertiesImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }

        public UnsignedSignatureProperties getUnsignedSignatureProperties() {
            return wrap(child("UnsignedSignatureProperties"), e -> new UnsignedSignaturePropertiesImpl(e, signature));
        }

        public UnsignedDataObjectProperties getUnsignedDataObjectProperties() {
            return wrap(child("UnsignedDataObjectProperties"), e -> new UnsignedDataObjectPropertiesImpl(e, signature));
        }
    }

    public static class UnsignedDataObjectPropertiesImpl extends XAdESStructure implements UnsignedDataObjectProperties {
        public UnsignedDataObjectPropertiesImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }

        /** The properties, each as the DOMStructure of its element. */
        public List getUnsignedDataObjectProperties() {
            return wrapAll(children(element, null), DOMStructure::new);
        }
    }

    public static class UnsignedSignaturePropertiesImpl extends XAdESStructure implements UnsignedSignatureProperties {
        public UnsignedSignaturePropertiesImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }

        public List getCounterSignatures() {
            return wrapAll(children(element, "CounterSignature"), e -> new CounterSignatureImpl(e, signature));
        }

        public List getSignatureTimeStamps() {
            return wrapAll(children(element, "SignatureTimeStamp"), e -> new SignatureTimeStampImpl(e, signature));
        }

        public CompleteCertificateRefs getCompleteCertificateRefs() {
            return wrap(child("CompleteCertificateRefs"), e -> new CompleteCertificateRefsImpl(e, signature));
        }

        public CompleteRevocationRefs getCompleteRevocationRefs() {
            return wrap(child("CompleteRevocationRefs"), e -> new CompleteRevocationRefsImpl(e, signature));
        }

        public AttributeCertificateRefs getAttributeCertificateRefs() {
            return wrap(child("AttributeCertificateRefs"), e -> new AttributeCertificateRefsImpl(e, signature));
        }

        public AttributeRevocationRefs getAttributeRevocationRefs() {
            return wrap(child("AttributeRevocationRefs"), e -> new AttributeRevocationRefsImpl(e, signature));
        }

        /** The SigAndRefsTimeStamp and RefsOnlyTimeStamp properties, in document order. */
        public List getRefsTimeStamps() {
            List<XAdESTimeStamp> result = new ArrayList<>();
            for (Element e : children(element, null)) {
                if ("SigAndRefsTimeStamp".equals(e.getLocalName())) {
                    result.add(new SigAndRefsTimeStampImpl(e, signature));
                } else if ("RefsOnlyTimeStamp".equals(e.getLocalName())) {
                    result.add(new RefsOnlyTimeStampImpl(e, signature));
                }
            }
            return result;
        }

        public CertificateValues getCertificateValues() {
            return wrap(child("CertificateValues"), e -> new CertificateValuesImpl(e, signature));
        }

        public RevocationValues getRevocationValues() {
            return wrap(child("RevocationValues"), e -> new RevocationValuesImpl(e, signature));
        }

        public AttrAuthoritiesCertValues getAttrAuthoritiesCertValues() {
            return wrap(child("AttrAuthoritiesCertValues"), e -> new AttrAuthoritiesCertValuesImpl(e, signature));
        }

        public AttributeRevocationValues getAttributeRevocationValues() {
            return wrap(child("AttributeRevocationValues"), e -> new AttributeRevocationValuesImpl(e, signature));
        }

        public List getArchiveTimeStamps() {
            return wrapAll(children(element, "ArchiveTimeStamp"), e -> new ArchiveTimeStampImpl(e, signature));
        }
    }

    public static class CounterSignatureImpl extends XAdESStructure implements CounterSignature {
        private XMLSignature counterSignature;

        public CounterSignatureImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }

        /** The ds:Signature inside, unmarshalled as a XAdESSignature. */
        public synchronized XMLSignature getSignature() {
            if (counterSignature == null && signature != null) {
                Element sig = child("Signature");
                if (sig != null) {
                    try {
                        counterSignature = signature.unmarshalNested(sig);
                    } catch (MarshalException e) {
                        throw new IllegalStateException("Invalid counter signature: " + e.getMessage(), e);
                    }
                }
            }
            return counterSignature;
        }
    }

    /** A XAdES time-stamp property (XAdESTimeStampType). */
    public static class XAdESTimeStampImpl extends XAdESStructure implements XAdESTimeStamp {
        /** Id for the xades:EncapsulatedTimeStamp written when the token is added. */
        String encapsulatedTimeStampId;

        public XAdESTimeStampImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }

        /** The canonicalization algorithm of the time-stamp input. */
        String canonicalization() {
            Element cm = child("CanonicalizationMethod");
            return cm == null ? javax.xml.crypto.dsig.CanonicalizationMethod.INCLUSIVE : cm.getAttribute("Algorithm");
        }

        public TimeStampToken getTimeStampToken() {
            Element encapsulated = child("EncapsulatedTimeStamp");
            if (encapsulated == null) {
                return null;
            }
            try {
                return new TSPTimeStampTokenImpl(base64(encapsulated));
            } catch (TimeStampTokenException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    public static class SignatureTimeStampImpl extends XAdESTimeStampImpl implements SignatureTimeStamp {
        public SignatureTimeStampImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }
    }

    public static class SigAndRefsTimeStampImpl extends XAdESTimeStampImpl implements SigAndRefsTimeStamp {
        public SigAndRefsTimeStampImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }
    }

    public static class RefsOnlyTimeStampImpl extends XAdESTimeStampImpl implements RefsOnlyTimeStamp {
        public RefsOnlyTimeStampImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }
    }

    public static class ArchiveTimeStampImpl extends XAdESTimeStampImpl implements ArchiveTimeStamp {
        public ArchiveTimeStampImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }
    }

    public static class CompleteCertificateRefsImpl extends XAdESStructure implements CompleteCertificateRefs {
        public CompleteCertificateRefsImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }
    }

    public static class CompleteRevocationRefsImpl extends XAdESStructure implements CompleteRevocationRefs {
        public CompleteRevocationRefsImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }
    }

    public static class CRLRefImpl extends XAdESStructure implements CRLRef {
        public CRLRefImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }

        public CRLIdentifier getCRLIdentifier() {
            return wrap(child("CRLIdentifier"), e -> new CRLIdentifierImpl(e, signature));
        }
    }

    public static class CRLIdentifierImpl extends XAdESStructure implements CRLIdentifier {
        public CRLIdentifierImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }

        public String getIssuer() {
            return text("Issuer");
        }
    }

    public static class OCSPRefImpl extends XAdESStructure implements OCSPRef {
        public OCSPRefImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }
    }

    public static class AttributeCertificateRefsImpl extends XAdESStructure implements AttributeCertificateRefs {
        public AttributeCertificateRefsImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }
    }

    public static class AttributeRevocationRefsImpl extends XAdESStructure implements AttributeRevocationRefs {
        public AttributeRevocationRefsImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }
    }

    public static class CertificateValuesImpl extends XAdESStructure implements CertificateValues {
        public CertificateValuesImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }
    }

    public static class EncapsulatedX509CertificateImpl extends XAdESStructure implements EncapsulatedX509Certificate {
        public EncapsulatedX509CertificateImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }
    }

    public static class RevocationValuesImpl extends XAdESStructure implements RevocationValues {
        public RevocationValuesImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }

        public List getOCSPValues() {
            return wrapAll(listed("OCSPValues", "EncapsulatedOCSPValue"), e -> new EncapsulatedOCSPValueImpl(e, signature));
        }
    }

    public static class EncapsulatedCRLValueImpl extends XAdESStructure implements EncapsulatedCRLValue {
        public EncapsulatedCRLValueImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }

        public X509CRL getCRL() {
            try {
                return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(base64(element)));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Invalid encapsulated CRL: " + e.getMessage(), e);
            }
        }
    }

    public static class EncapsulatedOCSPValueImpl extends XAdESStructure implements EncapsulatedOCSPValue {
        public EncapsulatedOCSPValueImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }

        public byte[] getOCSPResponse() {
            return base64(element);
        }
    }

    public static class AttrAuthoritiesCertValuesImpl extends XAdESStructure implements AttrAuthoritiesCertValues {
        public AttrAuthoritiesCertValuesImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }
    }

    public static class AttributeRevocationValuesImpl extends XAdESStructure implements AttributeRevocationValues {
        public AttributeRevocationValuesImpl(Element e, DOMXAdESSignature s) {
            super(e, s);
        }
    }
}
