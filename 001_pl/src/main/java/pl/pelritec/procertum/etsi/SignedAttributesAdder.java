/*
 * Builds the attribute sets a CAdES SignerInfo carries, driven by a signature policy and the
 * string properties from SignProperties. addSignedAttributes collects the signed attributes in a
 * fixed order and installs them with one setSignedAttributes call, so it must run before the
 * signer value is computed. addUnsignedAttributes runs after signing, because its time-stamp
 * covers the signature value. One property, true by default, switches off the signing time,
 * content hint, commitment type and signer location attributes.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.CMSAlgorithmProtection;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.CommitmentTypeIdentifier;
import org.bouncycastle.asn1.esf.CommitmentTypeIndication;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.esf.SignaturePolicyId;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.esf.SignerLocation;
import org.bouncycastle.asn1.ess.ContentHints;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.x500.DirectoryString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.tst.UniTST;
import pl.pelritec.procertum.tst.UniTSTException;
import pl.pelritec.procertum.tst.UniTSTFactory;
import pl.pelritec.procertum.util.policy.ETSIPolicyInfo;

/**
 * Atrybuty podpisane i niepodpisane podpisu CAdES.
 * <p>
 * Podpisane: contentType (nie dla kontrasygnaty), signingTime, signingCertificateV2 (lub
 * signingCertificate przy {@code force.sha1=true}), identyfikator polityki podpisu, contentHint z
 * nazwą pliku ({@code content.filename}), rodzaj zobowiązania, miejsce podpisu i CMSAlgorithmProtection.
 * Właściwość {@code pl.pelritec.procertum.etsi.addContentHintIfContentFilenameProvided=false} (podpis
 * PAdES) pomija czas podpisu, contentHint, zobowiązanie i miejsce - te dane niesie słownik podpisu PDF.
 * <p>
 * Niepodpisane: znacznik czasu podpisu, gdy polityka wymaga go od podpisującego.
 */
final class SignedAttributesAdder {

    private static final Logger logger = LogManager.getLogger(SignedAttributesAdder.class);

    /**
     * Maps each accepted property word to its commitment type OID. Attributes are added in this
     * table's order, not in the order the words appear in the property.
     */
    private static final String[][] COMMITMENT_TYPES = {
        { "PROOF_OF_ORIGIN", CommitmentTypeIdentifier.proofOfOrigin.getId() },
        { "PROOF_OF_RECEIPT", CommitmentTypeIdentifier.proofOfReceipt.getId() },
        { "PROOF_OF_DELIVERY", CommitmentTypeIdentifier.proofOfDelivery.getId() },
        { "PROOF_OF_SENDER", CommitmentTypeIdentifier.proofOfSender.getId() },
        { "PROOF_OF_APPROVAL", CommitmentTypeIdentifier.proofOfApproval.getId() },
        { "PROOF_OF_CREATION", CommitmentTypeIdentifier.proofOfCreation.getId() },
    };

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private SignedAttributesAdder() {
    }

    /**
     * Reads the digest and signature algorithms already set on si, so the caller must set them
     * before this call. The list replaces any signed attributes si had.
     */
    static void addSignedAttributes(SignerInfo si, SignaturePolicy policy, X509Certificate cert, SignProperties props)
            throws CertificateEncodingException, NoSuchAlgorithmException {
        List<Attribute> attributes = new ArrayList<Attribute>();
        // BooleanUtils.toBoolean gives true only for true-like words such as "true", "on" or
        // "yes". An explicit "false", or any unrecognised value, drops the time, content hint,
        // commitment type and location attributes.
        boolean cadesOnly = BooleanUtils.toBoolean(props.getProperty("pl.pelritec.procertum.etsi.addContentHintIfContentFilenameProvided", "true"));
        // CMS forbids a content-type attribute in a countersignature, so this flag suppresses it
        // below.
        boolean counterSignature = si instanceof CounterSignature;

        if (!counterSignature) {
            attributes.add(new Attribute(ObjectID.contentType, new ASN1Object[] { ObjectID.cms_data }));
        }
        if (cadesOnly) {
            // Signing time comes from the local clock at the moment the attributes are built.
            attributes.add(attribute(ObjectID.signingTime, new Time(new Date())));
        }
        // With force.sha1 set, the older SigningCertificate attribute with a SHA-1 hash is used;
        // otherwise it is SigningCertificateV2 with SHA-256.
        attributes.add(signingCertificate(cert, BooleanUtils.toBoolean(props.getProperty("force.sha1", "false"))));
        if (policy != null) {
            // The policy is hashed with the algorithm the policy itself names, and that same
            // algorithm is recorded next to the hash in OtherHashAlgAndValue.
            String hashAlgorithm = policy.getSignPolicyHashAlg().getName();
            SignaturePolicyId policyId = new SignaturePolicyId(new ASN1ObjectIdentifier(policy.getSignPolicyIdentifier().getID()),
                    new OtherHashAlgAndValue(policy.getSignPolicyHashAlg().toAlgorithmIdentifier(),
                            new DEROctetString(policy.calculateSignPolicyHash(hashAlgorithm))));
            attributes.add(attribute(pl.pelritec.procertum.ObjectID.policyId, new SignaturePolicyIdentifier(policyId)));
        }
        String fileName = props.getProperty("content.filename");
        // A blank or missing content.filename adds no content hint. Countersignatures never get
        // one, because they have no content of their own.
        if (cadesOnly && !counterSignature && StringUtils.isNotBlank(fileName)) {
            attributes.add(attribute(ObjectID.contentHint,
                    new ContentHints(new ASN1ObjectIdentifier(ObjectID.cms_data.getID()), new DERUTF8String(fileName))));
        }
        if (cadesOnly) {
            addCommitmentType(attributes, props.getProperty("pl.pelritec.procertum.sign.commitmentTypeIndication"));
            addSignerLocation(attributes, props);
        }
        // CMSAlgorithmProtection binds the digest and signature algorithm identifiers into the
        // signed data, so they cannot be swapped without breaking the signature.
        attributes.add(attribute(pl.pelritec.procertum.ObjectID.id_aa_CMSAlgorithmProtect,
                new CMSAlgorithmProtection(si.getDigestAlgorithm().toAlgorithmIdentifier(), CMSAlgorithmProtection.SIGNATURE,
                        si.getSignatureAlgorithm().toAlgorithmIdentifier())));
        si.setSignedAttributes(attributes.toArray(new Attribute[0]));
    }

    /**
     * Identifies the signer certificate by issuer name and serial number plus a hash of its full
     * DER encoding. The serial bytes are read back as an unsigned magnitude: a serial whose
     * two's-complement bytes are {0x00, 0x80} stays 128.
     */
    private static Attribute signingCertificate(X509Certificate cert, boolean sha1) throws CertificateEncodingException, NoSuchAlgorithmException {
        IssuerSerial issuerSerial = new IssuerSerial(new GeneralNames(new GeneralName(
                X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()))), new BigInteger(1, cert.getSerialNumber().toByteArray()));
        if (sha1) {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
            return attribute(ObjectID.signingCertificate, new SigningCertificate(new ESSCertID(hash, issuerSerial)));
        }
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
        return attribute(ObjectID.signingCertificateV2, new SigningCertificateV2(new ESSCertIDv2[] { new ESSCertIDv2(hash, issuerSerial) }));
    }

    /**
     * The property is split on spaces and commas, and names must match exactly, including case.
     * "PROOF_OF_ORIGIN,,proof_of_receipt" yields only the proof-of-origin attribute, unknown words
     * are ignored, and a word repeated in the property still gives one attribute. Each matched
     * type becomes its own attribute.
     */
    private static void addCommitmentType(List<Attribute> attributes, String property) {
        if (StringUtils.isBlank(property)) {
            return;
        }
        String[] names = StringUtils.split(property, " ,");
        for (String[] type : COMMITMENT_TYPES) {
            if (ArrayUtils.contains(names, type[0])) {
                attributes.add(attribute(pl.pelritec.procertum.ObjectID.id_aa_ets_commitmentType,
                        new CommitmentTypeIndication(new ASN1ObjectIdentifier(type[1]))));
            }
        }
    }

    /**
     * Reads country, city, and the postal lines postalCode then stateOrProvince from properties
     * under one prefix. Blank values are left out of the attribute.
     */
    private static void addSignerLocation(List<Attribute> attributes, SignProperties props) {
        String prefix = "pl.pelritec.procertum.sign.signatureProductionPlace.";
        String country = props.getProperty(prefix + "countryName");
        String city = props.getProperty(prefix + "city");
        List<DirectoryString> postal = new ArrayList<DirectoryString>();
        for (String key : new String[] { "postalCode", "stateOrProvince" }) {
            if (StringUtils.isNotBlank(props.getProperty(prefix + key))) {
                postal.add(new DirectoryString(props.getProperty(prefix + key)));
            }
        }
        // When every location value is blank, no signer location attribute is added at all.
        if (StringUtils.isBlank(country) && StringUtils.isBlank(city) && postal.isEmpty()) {
            return;
        }
        attributes.add(attribute(pl.pelritec.procertum.ObjectID.id_aa_ets_signerLocation, new SignerLocation(
                StringUtils.isBlank(country) ? null : new DERUTF8String(country),
                StringUtils.isBlank(city) ? null : new DERUTF8String(city),
                postal.isEmpty() ? null : new DERSequence(postal.toArray(new DirectoryString[0])))));
    }

    /**
     * Bridges a Bouncy Castle value into an IAIK Attribute with a single value by passing it
     * through its ASN.1 primitive form. It is also used for the time-stamp attribute.
     */
    static Attribute attribute(ObjectID type, ASN1Encodable value) {
        return new Attribute(type, new ASN1Object[] { ASN1Object.create(value.toASN1Primitive()) });
    }

    /**
     * Dodaje znacznik czasu podpisu (nad wartością podpisu), gdy polityka wymaga go od
     * podpisującego. Adres TSA: właściwość lub właściwość systemowa
     * {@code pl.pelritec.procertum.tst.tsaServerAddress}.
     *
     * @param addUnsigned podpis kwalifikowany (nie zmienia zestawu atrybutów)
     */
    static void addUnsignedAttributes(SignedDataStream sds, SignerInfo si, SignaturePolicy policy, boolean addUnsigned, X509Certificate cert,
            SignProperties props) throws UniTSTException, NoSuchAlgorithmException, IOException {
        // Adds nothing without a policy, or when the policy does not require a signature
        // time-stamp as an unsigned property.
        if (policy == null || !new ETSIPolicyInfo(policy).isUnsignedPropertyRequired(ObjectID.timeStampToken)) {
            return;
        }
        logger.debug("Dodawanie znacznika czasu podpisu (kwalifikowany: {})", addUnsigned);
        // The time-stamp is taken over the signature value, so this must run after the signature
        // has been computed.
        si.addUnsignedAttribute(timeStampAttribute(ObjectID.timeStampToken, si.getSignatureValue(), props));
    }

    /** Atrybut z tokenem znacznika czasu nad podanymi danymi. */
    static Attribute timeStampAttribute(ObjectID type, byte[] data, java.util.Properties props)
            throws UniTSTException, NoSuchAlgorithmException, IOException {
        // A TSA address in the properties wins; the JVM system property is only the fallback.
        String address = props.getProperty("pl.pelritec.procertum.tst.tsaServerAddress",
                System.getProperty("pl.pelritec.procertum.tst.tsaServerAddress"));
        // A blank address fails before any digest or network call is made.
        if (StringUtils.isBlank(address)) {
            throw new UniTSTException(PKIErrorCode.UNEXPECTED_EXCEPTION, "TSA", "Brak adresu serwera znacznika czasu");
        }
        // The algorithm name (default "SHA256") is resolved through the IAIK AlgorithmID registry
        // to a JCA name for MessageDigest. An unknown name surfaces as an exception from that
        // lookup.
        String algorithm = props.getProperty("pl.pelritec.procertum.tst.digestAlg", "SHA256");
        byte[] hash = MessageDigest.getInstance(iaik.asn1.structures.AlgorithmID.getAlgorithmID(algorithm).getImplementationName()).digest(data);
        UniTST tst = UniTSTFactory.getInstance();
        tst.setTSAURL(address);
        // Only the hash is sent to the TSA. The returned token bytes are parsed as ASN.1 and
        // become the single attribute value.
        byte[] token = tst.getTimeStampFromHash(hash);
        return attribute(type, ASN1Primitive.fromByteArray(token));
    }
}
