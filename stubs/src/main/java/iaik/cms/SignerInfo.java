// Stands in for iaik.cms.SignerInfo of the IAIK CMS library (written from the project's callers).
package iaik.cms;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.SignerIdentifier;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;

/**
 * One signer of a SignedData. Made with a signer identifier, digest algorithm and private key, it is
 * signed when its SignedDataStream is encoded: with signed attributes (then contentType and
 * messageDigest are set from the content) the DER encoded attributes are signed, else the content
 * digest.
 */
public class SignerInfo {

    private CertificateIdentifier signerId;
    private AlgorithmID digestAlgorithm;
    private AlgorithmID signatureAlgorithm;
    /** The signed attributes; null when there are none. */
    private List<Attribute> signedAttributes;
    /** The SET of signed attributes as decoded or signed; null when it must be built anew. */
    private ASN1Set encodedSignedAttributes;
    private List<Attribute> unsignedAttributes = new ArrayList<>();
    private byte[] signatureValue = new byte[0];
    private int version = 1;
    /** The key of a signature still to compute. */
    private transient PrivateKey privateKey;

    public SignerInfo() {
    }

    /** A signer whose signature algorithm follows from the key (RSA, ECDSA or DSA). */
    public SignerInfo(CertificateIdentifier signerId, AlgorithmID digestAlgorithm, PrivateKey privateKey) {
        this(signerId, digestAlgorithm, signatureAlgorithmFor(privateKey), privateKey);
    }

    public SignerInfo(CertificateIdentifier signerId, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm, PrivateKey privateKey) {
        this.signerId = signerId;
        this.digestAlgorithm = digestAlgorithm;
        this.signatureAlgorithm = signatureAlgorithm;
        this.privateKey = privateKey;
    }

    /** Decodes a SignerInfo SEQUENCE. */
    public SignerInfo(ASN1Object obj) throws CodingException {
        try {
            org.bouncycastle.asn1.cms.SignerInfo si = org.bouncycastle.asn1.cms.SignerInfo.getInstance(obj.toASN1Primitive());
            version = si.getVersion().intValueExact();
            signerId = CertificateIdentifier.fromSignerIdentifier(si.getSID());
            digestAlgorithm = new AlgorithmID(ASN1Object.create(si.getDigestAlgorithm()));
            signatureAlgorithm = new AlgorithmID(ASN1Object.create(si.getDigestEncryptionAlgorithm()));
            encodedSignedAttributes = si.getAuthenticatedAttributes();
            signedAttributes = encodedSignedAttributes == null ? null : attributes(encodedSignedAttributes);
            if (si.getUnauthenticatedAttributes() != null) {
                unsignedAttributes = attributes(si.getUnauthenticatedAttributes());
            }
            signatureValue = si.getEncryptedDigest().getOctets();
        } catch (IllegalArgumentException | IllegalStateException | ArithmeticException | ClassCastException e) {
            throw new CodingException("Not a SignerInfo: " + e.getMessage());
        }
    }

    private static List<Attribute> attributes(ASN1Set set) throws CodingException {
        List<Attribute> list = new ArrayList<>();
        for (ASN1Encodable a : set) {
            list.add(new Attribute(ASN1Object.create(a)));
        }
        return list;
    }

    private static AlgorithmID signatureAlgorithmFor(PrivateKey key) {
        String algorithm = key == null ? "RSA" : key.getAlgorithm().toUpperCase(Locale.ROOT);
        if (algorithm.startsWith("EC")) {
            return new AlgorithmID(new ObjectID("1.2.840.10045.2.1"));
        } else if (algorithm.equals("DSA")) {
            return new AlgorithmID(new ObjectID("1.2.840.10040.4.1"));
        }
        return (AlgorithmID) AlgorithmID.rsaEncryption.clone();
    }

    public CertificateIdentifier getSignerIdentifier() {
        return signerId;
    }

    public AlgorithmID getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public AlgorithmID getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public byte[] getSignatureValue() {
        return signatureValue.clone();
    }

    public int getVersion() {
        return version;
    }

    /** The signed attributes; an empty array when there are none. */
    public Attribute[] getSignedAttributes() {
        return signedAttributes == null ? new Attribute[0] : signedAttributes.toArray(new Attribute[0]);
    }

    /** The first signed attribute of the type, or null. */
    public Attribute getSignedAttribute(ObjectID type) {
        if (signedAttributes != null) {
            for (Attribute a : signedAttributes) {
                if (a.getType().equals(type)) {
                    return a;
                }
            }
        }
        return null;
    }

    /** Sets the signed attributes of a signature still to compute. */
    public void setSignedAttributes(Attribute[] attributes) {
        signedAttributes = attributes == null ? null : new ArrayList<>(Arrays.asList(attributes));
        encodedSignedAttributes = null;
    }

    /** The unsigned attributes; an empty array when there are none. */
    public Attribute[] getUnsignedAttributes() {
        return unsignedAttributes.toArray(new Attribute[0]);
    }

    public void setUnsignedAttributes(Attribute[] attributes) {
        unsignedAttributes = attributes == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(attributes));
    }

    public void addUnsignedAttribute(Attribute attribute) {
        unsignedAttributes.add(attribute);
    }

    /** The value of the messageDigest signed attribute. */
    public byte[] getSignedDigest() throws CMSException {
        Attribute md = getSignedAttribute(ObjectID.messageDigest);
        if (md == null || md.getValue().length == 0) {
            throw new CMSException("The SignerInfo has no messageDigest attribute");
        }
        try {
            return ASN1OctetString.getInstance(md.getValue()[0].toASN1Primitive()).getOctets();
        } catch (IllegalArgumentException e) {
            throw new CMSException("Invalid messageDigest attribute: " + e.getMessage());
        }
    }

    /** The SET of signed attributes as signed or to be signed; null when there are none. */
    private ASN1Set signedAttributeSet() {
        if (signedAttributes == null) {
            return null;
        }
        if (encodedSignedAttributes == null) {
            ASN1EncodableVector v = new ASN1EncodableVector();
            for (Attribute a : signedAttributes) {
                v.add(a.toASN1Object().toASN1Primitive());
            }
            encodedSignedAttributes = new DERSet(v);
        }
        return encodedSignedAttributes;
    }

    /** The digest of the data with the algorithm. */
    protected static byte[] digest(AlgorithmID digestAlgorithm, byte[] data) throws NoSuchAlgorithmException {
        return SecurityProvider.digest(digestAlgorithm, data);
    }

    /** Whether this signer's own signature is still to compute (over the content digest). */
    boolean needsContentDigest() {
        return privateKey != null;
    }

    /**
     * Computes the signature through the installed SecurityProvider over the content digest (or
     * over the signed attributes, to which contentType and messageDigest are set).
     */
    void sign(byte[] contentDigest, ObjectID contentType) throws CMSException {
        SecurityProvider provider = SecurityProvider.getSecurityProvider();
        try {
            if (privateKey != null) {
                if (signedAttributes == null) {
                    signatureValue = provider.calculateSignatureFromHash(signatureAlgorithm, digestAlgorithm, privateKey, contentDigest);
                } else {
                    if (getSignedAttribute(ObjectID.contentType) == null) {
                        signedAttributes.add(0, new Attribute(ObjectID.contentType, new ASN1Object[] { contentType }));
                    }
                    signedAttributes.removeIf(a -> a.getType().equals(ObjectID.messageDigest));
                    signedAttributes.add(new Attribute(ObjectID.messageDigest, new ASN1Object[] { new OCTET_STRING(contentDigest) }));
                    encodedSignedAttributes = null;
                    signatureValue = provider.calculateSignatureFromSignedAttributes(signatureAlgorithm, digestAlgorithm, privateKey,
                            signedAttributeSet().getEncoded(ASN1Encoding.DER));
                }
                privateKey = null;
            }
        } catch (GeneralSecurityException | IOException e) {
            CMSException ce = new CMSException("Cannot compute the signature of " + signerId + ": " + e.getMessage());
            ce.initCause(e);
            throw ce;
        }
    }

    /**
     * Verifies the signature over the content digest through the installed SecurityProvider.
     *
     * @throws InvalidContentHashException when the messageDigest attribute differs from the digest
     * @throws InvalidSignatureValueException when the signature value is wrong
     */
    protected void verifyDigest(PublicKey publicKey, byte[] contentDigest) throws CMSSignatureException, InvalidKeyException {
        try {
            byte[] hash = contentDigest;
            if (signedAttributes != null) {
                if (!MessageDigest.isEqual(getSignedDigest(), contentDigest)) {
                    throw new InvalidContentHashException("Signature verification error: message hash mismatch!", signerId);
                }
                hash = SecurityProvider.digest(digestAlgorithm, signedAttributeSet().getEncoded(ASN1Encoding.DER));
            }
            if (!SecurityProvider.getSecurityProvider().verifySignatureFromHash(signatureAlgorithm, digestAlgorithm, publicKey, hash,
                    signatureValue)) {
                throw new InvalidSignatureValueException("Signature verification error: wrong signature value!", signerId);
            }
        } catch (CMSSignatureException | InvalidKeyException e) {
            throw e;
        } catch (SignatureException | NoSuchAlgorithmException | CMSException | IOException e) {
            throw new CMSSignatureException("Signature verification error: " + e.getMessage(), signerId, e);
        }
    }

    /** The SignerInfo SEQUENCE. */
    public ASN1Object toASN1Object() throws CodingException {
        try {
            ASN1Set unsigned = null;
            if (!unsignedAttributes.isEmpty()) {
                ASN1EncodableVector v = new ASN1EncodableVector();
                for (Attribute a : unsignedAttributes) {
                    v.add(a.toASN1Object().toASN1Primitive());
                }
                unsigned = new DERSet(v);
            }
            return ASN1Object.create(new org.bouncycastle.asn1.cms.SignerInfo(SignerIdentifier.getInstance(signerId.toSignerIdentifier()),
                    digestAlgorithm.toAlgorithmIdentifier(), signedAttributeSet(), signatureAlgorithm.toAlgorithmIdentifier(),
                    new DEROctetString(signatureValue), unsigned));
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new CodingException("Incomplete SignerInfo: " + e.getMessage());
        }
    }

    private byte[] encoding() {
        try {
            return toASN1Object().toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (CodingException | IOException e) {
            return null;
        }
    }

    /** Equal when both encode to the same SignerInfo. */
    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof SignerInfo && Arrays.equals(encoding(), ((SignerInfo) o).encoding());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(signatureValue);
    }

    @Override
    public String toString() {
        return "SignerInfo " + signerId + ", " + digestAlgorithm + ", " + signatureAlgorithm;
    }
}
