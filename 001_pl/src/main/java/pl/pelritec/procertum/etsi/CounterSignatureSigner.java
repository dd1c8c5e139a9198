/*
 * Adds a counter-signature to chosen signatures of a CMS SignedData, through the before- and
 * after-signature hooks it overrides. Before the signature is computed, policy-required
 * certificates are added. Afterwards the signer-info tree is walked depth-first, numbering every
 * signature. The new counter-signature is attached to the node whose number matches, or to every
 * top-level signer for -1. Each parent whose nested counter-signature changed has its unsigned
 * attributes rewritten, so changes reach the top. Failures are stored in lastException and
 * rethrown as CMSException, which carries only the message.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SecurityProvider;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.x509.X509Certificate;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.x500.X500Name;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.exception.PKIErrorCode;

/**
 * Dokłada kontrasygnatę (RFC 5652, 11.4) do podpisu o podanym numerze (numeracja jak w
 * {@link UniETSIUtils#searchForSignById}; -1 oznacza wszystkie podpisy główne). Kontrasygnata może
 * podpisywać podpis główny lub inną kontrasygnatę. Podpisuje wartość podpisu nadrzędnego, ma te same
 * atrybuty podpisane co podpis (bez contentType), jest sprawdzana z polityką i uzupełniana o atrybuty
 * niepodpisane, po czym weryfikowana i zapisywana jako atrybut niepodpisany podpisu nadrzędnego.
 */
class CounterSignatureSigner extends AbstractCmsSigner {

    private static final Logger logger = LogManager.getLogger(CounterSignatureSigner.class);

    private final X509Certificate certificate;
    private final PrivateKey privateKey;
    private final SignaturePolicy signaturePolicy;
    private final boolean qualified;
    private final AlgorithmID digestAlgorithm;
    /** Numer kontrasygnowanego podpisu; -1: wszystkie podpisy główne. */
    private final int signatureId;
    /**
     * Reset at the start of each afterComputeSignature pass, set when the target node is reached,
     * and checked at the end of the pass.
     */
    private boolean found;

    CounterSignatureSigner(X509Certificate certificate, PrivateKey privateKey, SignaturePolicy signaturePolicy, boolean qualified,
            AlgorithmID digestAlgorithm, int signatureId) {
        this.certificate = certificate;
        this.privateKey = privateKey;
        this.signaturePolicy = signaturePolicy;
        this.qualified = qualified;
        this.digestAlgorithm = digestAlgorithm;
        this.signatureId = signatureId;
    }

    @Override
    protected void beforeComputeSignature(SignedDataStream sds) throws CMSException {
        try {
            logger.debug("Dodawanie certyfikatów do podpisu");
            CertificateAdder.addCertificates(sds, certificate, signaturePolicy);
        } catch (Exception e) {
            // Keeping the original exception lets callers inspect it, since the CMSException below
            // holds only its message.
            lastException = e;
            throw new CMSException(e.getMessage());
        }
    }

    @Override
    protected void afterComputeSignature(SignedDataStream sds) throws CMSException {
        try {
            // nextId is a one-element array so that recursive calls share and advance one counter.
            // Numbering is preorder: for signer A with counter-signature B, followed by signer C,
            // the numbers are A=0, B=1, C=2.
            int[] nextId = { 0 };
            found = false;
            for (SignerInfo si : sds.getSignerInfos()) {
                counterSign(sds, si, nextId, true);
            }
            // Reached when no node has the requested number, or, for -1, when there are no signer
            // infos.
            if (!found) {
                throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_FOUND, String.valueOf(signatureId));
            }
        } catch (Exception e) {
            lastException = e;
            throw new CMSException(e.getMessage());
        }
    }

    /**
     * Przechodzi drzewo podpisów w kolejności numeracji i dokłada kontrasygnatę wskazanemu podpisowi.
     *
     * @return czy atrybuty niepodpisane podpisu się zmieniły
     */
    private boolean counterSign(SignedDataStream sds, SignerInfo node, int[] nextId, boolean topLevel) throws Exception {
        // The node takes its number before its children are visited, which gives the preorder
        // numbering.
        int id = nextId[0]++;
        boolean changed = false;
        // This is a working copy of the unsigned attributes; the node itself is updated only at
        // the end, and only if something changed.
        List<Attribute> attributes = new ArrayList<Attribute>(Arrays.asList(node.getUnsignedAttributes()));
        for (int i = 0; i < attributes.size(); i++) {
            if (ObjectID.countersignature.equals(attributes.get(i).getType())) {
                // Recurse into each nested counter-signature. If it changed, re-encode it and
                // replace the attribute at the same index so the attribute order is kept.
                CounterSignature child = (CounterSignature) attributes.get(i).getAttributeValue();
                if (counterSign(sds, child, nextId, false)) {
                    attributes.set(i, new Attribute(ObjectID.countersignature, new ASN1Object[] { child.toASN1Object() }));
                    changed = true;
                }
            }
        }
        // With -1 only top-level signer infos match; nested counter-signatures are never
        // counter-signed then. The new attribute is appended after the children were processed, so
        // it is not visited again in this pass.
        if (id == signatureId || (signatureId == -1 && topLevel)) {
            logger.debug("Dodawanie kontrasygnaty do podpisu {}", id);
            CounterSignature cs = createCounterSignature(sds, node);
            attributes.add(new Attribute(ObjectID.countersignature, new ASN1Object[] { cs.toASN1Object() }));
            found = true;
            changed = true;
        }
        if (changed) {
            node.setUnsignedAttributes(attributes.toArray(new Attribute[0]));
        }
        // The return value tells the parent whether it must re-encode this node.
        return changed;
    }

    private CounterSignature createCounterSignature(SignedDataStream sds, SignerInfo parent) throws Exception {
        // This template only supplies the policy-driven signed attributes and the signature
        // algorithm; the final counter-signature is assembled separately below.
        CounterSignature template = new CounterSignature(new IssuerAndSerialNumber(certificate), digestAlgorithm, privateKey);
        SignedAttributesAdder.addSignedAttributes(template, signaturePolicy, certificate, properties);
        List<Attribute> signed = new ArrayList<Attribute>(Arrays.asList(template.getSignedAttributes()));
        // The digest covers the parent's signature value, not the content, and the messageDigest
        // attribute is appended after the template's attributes.
        byte[] digest = MessageDigest.getInstance(digestAlgorithm.getImplementationName()).digest(parent.getSignatureValue());
        signed.add(new Attribute(ObjectID.messageDigest, new ASN1Object[] { new OCTET_STRING(digest) }));
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (Attribute a : signed) {
            v.add(a.toASN1Object().toASN1Primitive());
        }
        // DERSet orders its elements in DER order, so the bytes signed match the set as it is
        // encoded in the SignerInfo.
        DERSet signedSet = new DERSet(v);
        // Signs the DER encoding of the signed-attributes set directly, through the IAIK security
        // provider.
        byte[] signature = SecurityProvider.getSecurityProvider().calculateSignatureFromSignedAttributes(template.getSignatureAlgorithm(),
                digestAlgorithm, privateKey, signedSet.getEncoded(ASN1Encoding.DER));
        SignerIdentifier sid = new SignerIdentifier(new org.bouncycastle.asn1.cms.IssuerAndSerialNumber(
                X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded()), certificate.getSerialNumber()));
        // Builds the SignerInfo with Bouncy Castle and parses its encoding back into an IAIK
        // CounterSignature. Unsigned attributes are null here and are added afterwards.
        CounterSignature cs = new CounterSignature(ASN1Object.create(new org.bouncycastle.asn1.cms.SignerInfo(sid, digestAlgorithm.toAlgorithmIdentifier(),
                signedSet, template.getSignatureAlgorithm().toAlgorithmIdentifier(), new DEROctetString(signature), null)));

        // Any property value that BooleanUtils reads as true, such as true, yes or on, skips the
        // policy check.
        if (!BooleanUtils.toBoolean(properties.getProperty("pl.pelritec.procertum.etsi.disableSignaturePolicyCheck", "false"))) {
            SignaturePolicyVerifier.checkSignatureAgainstPolicy(signaturePolicy, sds, cs, certificate, sds.getMode(), properties, null, null);
        }
        SignedAttributesAdder.addUnsignedAttributes(sds, cs, signaturePolicy, qualified, certificate, properties);
        // The new counter-signature is verified against its parent with the signer's public key. A
        // failure reports the signer identifier.
        if (!cs.verify(certificate.getPublicKey(), parent)) {
            throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR_FROM_SIGNER, cs.getSignerIdentifier().toString());
        }
        return cs;
    }
}
