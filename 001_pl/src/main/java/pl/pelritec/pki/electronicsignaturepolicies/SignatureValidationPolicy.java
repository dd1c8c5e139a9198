/*
 * Holds the three mandatory parts of a signature validation policy and its optional extensions,
 * all decoded from one ASN.1 sequence by position. getInstance hands elements 0, 1 and 2 to the
 * SigningPeriod, CommonRules and CommitmentRules factories and keeps element 3, if present, as a
 * raw sequence. The getters only return what was stored.
 */
package pl.pelritec.pki.electronicsignaturepolicies;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;

import pl.pelritec.pki.electronicsignaturepolicies.commitment.CommitmentRules;
import pl.pelritec.pki.electronicsignaturepolicies.common.CommonRules;

/** Reguły weryfikacji podpisu (RFC 3125 SignatureValidationPolicy). */
public class SignatureValidationPolicy {

    private final SigningPeriod signingPeriod;
    private final CommonRules commonRules;
    private final CommitmentRules commitmentRules;
    private final ASN1Sequence signPolExtensions;

    public SignatureValidationPolicy(SigningPeriod signingPeriod, CommonRules commonRules,
            CommitmentRules commitmentRules, ASN1Sequence signPolExtensions) {
        this.signingPeriod = signingPeriod;
        this.commonRules = commonRules;
        this.commitmentRules = commitmentRules;
        this.signPolExtensions = signPolExtensions;
    }

    /**
     * Elements are read by fixed index, so a sequence with fewer than three elements fails in
     * getObjectAt. The extensions become null when the sequence has exactly three elements.
     */
    public static SignatureValidationPolicy getInstance(ASN1Encodable obj) {
        ASN1Sequence seq = ASN1Sequence.getInstance(obj);
        return new SignatureValidationPolicy(
                SigningPeriod.getInstance(seq.getObjectAt(0)),
                CommonRules.getInstance(seq.getObjectAt(1)),
                CommitmentRules.getInstance(seq.getObjectAt(2)),
                seq.size() > 3 ? ASN1Sequence.getInstance(seq.getObjectAt(3)) : null);
    }

    public SigningPeriod getSigningPeriod() {
        return signingPeriod;
    }

    public CommonRules getCommonRules() {
        return commonRules;
    }

    public CommitmentRules getCommitmentRules() {
        return commitmentRules;
    }

    public ASN1Sequence getSignPolExtensions() {
        return signPolExtensions;
    }
}
