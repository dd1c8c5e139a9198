/*
 * Decodes the signer's trust anchors and revocation requirements from a two-element sequence.
 * Element 0 goes to CertificateTrustTrees and element 1 to CertRevReq.
 */
package pl.pelritec.pki.electronicsignaturepolicies.signing;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;

import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertRevReq;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertificateTrustTrees;

/**
 * Warunki zaufania do certyfikatu podpisującego (RFC 3125 SigningCertTrustCondition ::=
 * SEQUENCE { signerTrustTrees CertificateTrustTrees, signerRevReq CertRevReq }).
 */
public class SigningCertTrustCondition {

    private final CertificateTrustTrees signerTrustTrees;
    private final CertRevReq signerRevReq;

    public SigningCertTrustCondition(CertificateTrustTrees signerTrustTrees, CertRevReq signerRevReq) {
        this.signerTrustTrees = signerTrustTrees;
        this.signerRevReq = signerRevReq;
    }

    public static SigningCertTrustCondition getInstance(ASN1Encodable obj) {
        // A null input returns null. When present, both elements are read by fixed index, so a
        // one-element sequence fails in getObjectAt rather than yielding a null field.
        if (obj == null) {
            return null;
        }
        ASN1Sequence seq = ASN1Sequence.getInstance(obj);
        return new SigningCertTrustCondition(CertificateTrustTrees.getInstance(seq.getObjectAt(0)),
                CertRevReq.getInstance(seq.getObjectAt(1)));
    }

    public CertificateTrustTrees getSignerTrustTrees() {
        return signerTrustTrees;
    }

    public CertRevReq getSignerRevReq() {
        return signerRevReq;
    }
}
