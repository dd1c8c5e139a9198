/*
 * Decodes the signer's obligations from a sequence whose first element, an optional BOOLEAN,
 * shifts every later position. getInstance detects that BOOLEAN, reads the two CMSAttrs lists
 * right after it, then looks up the tagged [0], [1] and [2] fields that follow. The constructor
 * fills in signerOnly and none when the reference and info requirements are null, so those two
 * getters never return null.
 */
package pl.pelritec.pki.electronicsignaturepolicies.sigver;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;

import pl.pelritec.pki.electronicsignaturepolicies.PolicyAsn1;

/**
 * Reguły dla podpisującego (RFC 3125 SignerRules):
 * <pre>
 * SignerRules ::= SEQUENCE {
 *     externalSignedData      BOOLEAN OPTIONAL,
 *     mandatedSignedAttr      CMSAttrs,
 *     mandatedUnsignedAttr    CMSAttrs,
 *     mandatedCertificateRef  [0] CertRefReq DEFAULT signerOnly,
 *     mandatedCertificateInfo [1] CertInfoReq DEFAULT none,
 *     signPolExtensions       [2] SignPolExtensions OPTIONAL }
 * </pre>
 */
public class SignerRules {

    private final Boolean externalSignedData;
    private final CMSAttrs mandatedSignedAttr;
    private final CMSAttrs mandatedUnsignedAttr;
    private final CertRefReq mandatedCertificateRef;
    private final CertInfoReq mandatedCertificateInfo;
    private final ASN1Sequence signPolExtensions;

    /** Brakujące {@code mandatedCertificateRef}/{@code mandatedCertificateInfo} przyjmują wartości domyślne. */
    public SignerRules(Boolean externalSignedData, CMSAttrs mandatedSignedAttr, CMSAttrs mandatedUnsignedAttr,
            CertRefReq mandatedCertificateRef, CertInfoReq mandatedCertificateInfo, ASN1Sequence signPolExtensions) {
        this.externalSignedData = externalSignedData;
        this.mandatedSignedAttr = mandatedSignedAttr;
        this.mandatedUnsignedAttr = mandatedUnsignedAttr;
        // The defaults follow the DEFAULT clauses in the ASN.1 definition: a null reference
        // requirement becomes SIGNER_ONLY, and a null info requirement becomes NONE.
        this.mandatedCertificateRef = mandatedCertificateRef != null ? mandatedCertificateRef
                : new CertRefReq(CertRefReq.SIGNER_ONLY);
        this.mandatedCertificateInfo = mandatedCertificateInfo != null ? mandatedCertificateInfo
                : new CertInfoReq(CertInfoReq.NONE);
        this.signPolExtensions = signPolExtensions;
    }

    public static SignerRules getInstance(ASN1Encodable obj) {
        ASN1Sequence seq = ASN1Sequence.getInstance(obj);
        int i = 0;
        Boolean external = null;
        // If element 0 is a BOOLEAN, it is externalSignedData and the offset i becomes 1;
        // otherwise i stays 0 and external stays null. Example: with the flag present, the
        // attribute lists are elements 1 and 2 and the tagged lookups use i + 2 = 3. Without the
        // flag, they are elements 0 and 1 and the lookups use 2.
        if (seq.getObjectAt(0) instanceof ASN1Boolean) {
            external = ((ASN1Boolean) seq.getObjectAt(0)).isTrue();
            i = 1;
        }
        // A null result from tagged is passed on as null, which the constructor then replaces by
        // the matching default.
        ASN1Encodable ref = PolicyAsn1.tagged(seq, i + 2, 0);
        ASN1Encodable info = PolicyAsn1.tagged(seq, i + 2, 1);
        return new SignerRules(external,
                CMSAttrs.getInstance(seq.getObjectAt(i)),
                CMSAttrs.getInstance(seq.getObjectAt(i + 1)),
                ref == null ? null : new CertRefReq(PolicyAsn1.enumerated(ref)),
                info == null ? null : new CertInfoReq(PolicyAsn1.enumerated(info)),
                PolicyAsn1.sequenceOrNull(PolicyAsn1.tagged(seq, i + 2, 2)));
    }

    /** TRUE - dane podpisane zewnętrznie, FALSE - wewnętrznie, null - obie postacie dopuszczalne. */
    public Boolean getExternalSignedData() {
        return externalSignedData;
    }

    public CMSAttrs getMandatedSignedAttr() {
        return mandatedSignedAttr;
    }

    public CMSAttrs getMandatedUnsignedAttr() {
        return mandatedUnsignedAttr;
    }

    public CertRefReq getMandatedCertificateRef() {
        return mandatedCertificateRef;
    }

    public CertInfoReq getMandatedCertificateInfo() {
        return mandatedCertificateInfo;
    }

    public ASN1Sequence getSignPolExtensions() {
        return signPolExtensions;
    }
}
