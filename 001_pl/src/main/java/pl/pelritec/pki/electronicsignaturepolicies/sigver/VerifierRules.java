/*
 * Holds the verifier rules of a signature policy read from ASN.1: getInstance splits one sequence
 * into a required set of mandated unsigned attributes and an optional extensions sequence, and the
 * getters return them unchanged.
 */
package pl.pelritec.pki.electronicsignaturepolicies.sigver;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Reguły dla weryfikującego (RFC 3125 VerifierRules ::= SEQUENCE { mandatedUnsignedAttr
 * CMSAttrs, signPolExtensions SignPolExtensions OPTIONAL }).
 */
public class VerifierRules {

    private final CMSAttrs mandatedUnsignedAttr;
    private final ASN1Sequence signPolExtensions;

    public VerifierRules(CMSAttrs mandatedUnsignedAttr, ASN1Sequence signPolExtensions) {
        this.mandatedUnsignedAttr = mandatedUnsignedAttr;
        this.signPolExtensions = signPolExtensions;
    }

    public static VerifierRules getInstance(ASN1Encodable obj) {
        ASN1Sequence seq = ASN1Sequence.getInstance(obj);
        // Element 0 is always read, so the sequence needs at least one element; the size check
        // leaves signPolExtensions null when there is exactly one.
        return new VerifierRules(CMSAttrs.getInstance(seq.getObjectAt(0)),
                seq.size() > 1 ? ASN1Sequence.getInstance(seq.getObjectAt(1)) : null);
    }

    public CMSAttrs getMandatedUnsignedAttr() {
        return mandatedUnsignedAttr;
    }

    public ASN1Sequence getSignPolExtensions() {
        return signPolExtensions;
    }
}
