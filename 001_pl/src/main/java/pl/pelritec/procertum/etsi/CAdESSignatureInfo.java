/*
 * Builds, entirely in the constructor, the description of one CAdES signer and, recursively, of
 * its countersignatures, from an IAIK SignerInfo and the SignedDataStream holding the
 * certificates. Signed attributes give the signing time and content file name. Unsigned attributes
 * give the signature time stamps, archive time stamps and OCSP responses, each kept as DER bytes.
 * An attribute with no value, or with a value that fails to parse, is skipped (the latter with a
 * warning), so one damaged attribute does not stop the others from being read. Ids come from a
 * counter shared across the whole recursion, and the getters return the internal lists themselves.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.RevocationValues;
import org.bouncycastle.asn1.ess.ContentHints;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;

/**
 * Opis podpisu (lub kontrasygnaty) CAdES odczytany z SignerInfo.
 */
class CAdESSignatureInfo implements SignatureInfo {

    private static final Logger logger = LogManager.getLogger(CAdESSignatureInfo.class);

    /**
     * Decimal text of this signer's position in the shared numbering.
     */
    private final String id;
    private final X509Certificate certificate;
    /**
     * Stays null when there is no signingTime attribute or its value fails to parse.
     */
    private Date signingTime;
    private final String signatureAlgorithm;
    /**
     * Taken from a signedFilename attribute, or else from a contentHint's description; null when
     * neither gives one.
     */
    private String contentFileName;
    private final List<SignatureInfo> counterSignatures = new ArrayList<SignatureInfo>();
    private final List<byte[]> signatureTimeStamps = new ArrayList<byte[]>();
    private final List<byte[]> archiveTimeStamps = new ArrayList<byte[]>();
    private final List<byte[]> ocspValues = new ArrayList<byte[]>();
    private final List<SignedDataReference> signedDataReferences = new ArrayList<SignedDataReference>();

    /**
     * Opis podpisu i (rekurencyjnie) jego kontrasygnat; numery nadawane są w kolejności
     * {@link UniETSIUtils#searchForSignById}.
     *
     * @param nextId licznik kolejnych numerów podpisów
     */
    CAdESSignatureInfo(SignedDataStream sds, SignerInfo si, int[] nextId) {
        // Post-increment on a one-element array, so the recursive calls and the caller share the
        // count. Numbering is pre-order. With the counter at 0, take a signature with two
        // countersignatures where the first is itself countersigned: the signature gets 0, its
        // first countersignature 1, that one's countersignature 2, and the second countersignature
        // 3.
        id = String.valueOf(nextId[0]++);
        certificate = UniETSIUtils.getCertificate(sds, si.getSignerIdentifier());
        signatureAlgorithm = algorithmName(si.getDigestAlgorithm(), si.getSignatureAlgorithm());
        // Signed attributes are read before the reference below is built, because that reference
        // uses the content file name they set.
        for (Attribute attribute : si.getSignedAttributes()) {
            readSigned(attribute);
        }
        for (Attribute attribute : si.getUnsignedAttributes()) {
            readUnsigned(attribute);
        }
        // Only a top-level signature gets a signed data reference; a countersignature's
        // messageDigest covers its parent's signature value, not the content.
        if (!(si instanceof CounterSignature)) {
            byte[] digest = null;
            try {
                digest = si.getSignedDigest();
            } catch (CMSException e) {
                // Without a messageDigest attribute the reference is still added, with a null
                // digest.
                logger.debug("Podpis bez atrybutu messageDigest", e);
            }
            signedDataReferences.add(new SignedDataReference(null, digest, null, contentFileName));
        }
        // Each countersignature is wrapped by this same constructor with the same counter, which
        // builds a tree of any depth.
        for (CounterSignature cs : UniETSIUtils.getCounterSignatures(si)) {
            counterSignatures.add(new CAdESSignatureInfo(sds, cs, nextId));
        }
    }

    private void readSigned(Attribute attribute) {
        ObjectID type = attribute.getType();
        // Only the first value of an attribute is used; an attribute with no values is ignored.
        ASN1Encodable value = first(attribute);
        if (value == null) {
            return;
        }
        try {
            if (ObjectID.signingTime.equals(type)) {
                signingTime = Time.getInstance(value).getDate();
            } else if (ObjectID.contentHint.equals(type) && contentFileName == null) {
                ContentHints hints = ContentHints.getInstance(value);
                if (hints.getContentDescription() != null) {
                    contentFileName = hints.getContentDescription().getString();
                }
            } else if (pl.pelritec.procertum.ObjectID.signedFilename.equals(type)) {
                contentFileName = ((ASN1String) value).getString();
            }
        } catch (RuntimeException e) {
            // Covers parse errors and a signedFilename value that is not a string type; that
            // attribute is then left out.
            logger.warn("Nieprawidłowa wartość atrybutu podpisanego " + type, e);
        }
    }

    private void readUnsigned(Attribute attribute) {
        ObjectID type = attribute.getType();
        ASN1Encodable value = first(attribute);
        if (value == null) {
            return;
        }
        try {
            if (ObjectID.timeStampToken.equals(type)) {
                // Stored as the DER encoding of the time-stamp token, in attribute order.
                signatureTimeStamps.add(value.toASN1Primitive().getEncoded(ASN1Encoding.DER));
            } else if (pl.pelritec.procertum.ObjectID.id_aa_ets_archiveTimestamp.equals(type)
                    || pl.pelritec.procertum.ObjectID.id_aa_ets_archiveTimestamp2.equals(type)
                    || pl.pelritec.procertum.ObjectID.archiveTimestamp3.equals(type)) {
                // All three archive time-stamp attribute types go into one list, in the order they
                // appear.
                archiveTimeStamps.add(value.toASN1Primitive().getEncoded(ASN1Encoding.DER));
            } else if (pl.pelritec.procertum.ObjectID.id_aa_ets_revocationValues.equals(type)) {
                // Only the OCSP responses of the revocation values are kept.
                BasicOCSPResponse[] responses = RevocationValues.getInstance(value).getOcspVals();
                for (BasicOCSPResponse response : responses) {
                    ocspValues.add(response.getEncoded(ASN1Encoding.DER));
                }
            }
        } catch (IOException | RuntimeException e) {
            // Entries added before a failure stay: if the third OCSP response fails to encode, the
            // first two remain in the list.
            logger.warn("Nieprawidłowa wartość atrybutu niepodpisanego " + type, e);
        }
    }

    private static ASN1Encodable first(Attribute attribute) {
        ASN1Object[] values = attribute.getValue();
        // The first value in primitive form, or null for an attribute holding no values.
        return values.length == 0 ? null : values[0].toASN1Primitive();
    }

    /** Nazwa algorytmu podpisu, np. SHA256withRSA. */
    static String algorithmName(AlgorithmID digest, AlgorithmID signature) {
        // Without a signature algorithm no name is given.
        if (signature == null) {
            return null;
        }
        String name = signature.getName();
        // A name that already includes its digest, or one with no digest to add, is returned as it
        // is.
        if (name.contains("with") || digest == null) {
            return name;
        }
        try {
            // Joins the digest and signature names, and a signature name starting with EC becomes
            // ECDSA, so digest X with an EC key gives XwithECDSA.
            return digest.getImplementationName() + "with" + (name.startsWith("EC") ? "ECDSA" : name);
        } catch (NoSuchAlgorithmException e) {
            // Falls back to the digest's own name when its implementation name is not available.
            return digest.getName() + "with" + name;
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public X509Certificate getCertificate() {
        return certificate;
    }

    @Override
    public Date getSigningTime() {
        return signingTime;
    }

    @Override
    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    @Override
    public String getContentFileName() {
        return contentFileName;
    }

    /**
     * Holds direct countersignatures only; deeper ones sit in their own lists.
     */
    @Override
    public List<SignatureInfo> getCounterSignatures() {
        return counterSignatures;
    }

    @Override
    public List<SignedDataReference> getSignedDataReferences() {
        // One entry for a top-level signature, none for a countersignature.
        return signedDataReferences;
    }

    @Override
    public byte[] getFirstTimeStamp() {
        // The first signature time stamp in attribute order, or null when there is none.
        return signatureTimeStamps.isEmpty() ? null : signatureTimeStamps.get(0);
    }

    @Override
    public List<byte[]> getSignatureTimeStamps() {
        return signatureTimeStamps;
    }

    @Override
    public List<byte[]> getArchiveTimeStamps() {
        return archiveTimeStamps;
    }

    @Override
    public List<byte[]> getOCSPValues() {
        return ocspValues;
    }

    @Override
    public List<Integer> getAnnotations() {
        // Always empty for CAdES signatures.
        return Collections.emptyList();
    }
}
