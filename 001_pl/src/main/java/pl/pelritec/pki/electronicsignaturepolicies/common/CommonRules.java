/*
 * Decodes the rules shared by every commitment type, where each of six fields is optional and
 * identified by a context tag. getInstance queries PolicyAsn1.tagged for tags 0 to 5 on the same
 * sequence and hands each result to the matching factory. The attribute trust condition at tag 3
 * is kept undecoded, and the extensions at tag 5 go through PolicyAsn1.sequenceOrNull.
 */
package pl.pelritec.pki.electronicsignaturepolicies.common;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;

import pl.pelritec.pki.electronicsignaturepolicies.PolicyAsn1;
import pl.pelritec.pki.electronicsignaturepolicies.alg.AlgorithmConstraintSet;
import pl.pelritec.pki.electronicsignaturepolicies.signing.SigningCertTrustCondition;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.SignerAndVerifierRules;
import pl.pelritec.pki.electronicsignaturepolicies.ts.TimestampTrustCondition;

/**
 * Reguły wspólne dla wszystkich rodzajów zobowiązań (RFC 3125 CommonRules). Wszystkie pola
 * są opcjonalne: [0] signerAndVeriferRules, [1] signingCertTrustCondition,
 * [2] timeStampTrustCondition, [3] attributeTrustCondition, [4] algorithmConstraintSet,
 * [5] signPolExtensions.
 */
public class CommonRules {

    /**
     * Each of these fields may be null. SignerAndVerifierRules, SigningCertTrustCondition and
     * AlgorithmConstraintSet return null for a null input, and the remaining values are stored as
     * received.
     */
    private final SignerAndVerifierRules signerAndVerifierRules;
    private final SigningCertTrustCondition signingCertTrustCondition;
    private final TimestampTrustCondition timestampTrustCondition;
    /**
     * Kept as the raw tagged content; no class here decodes the [3] attributeTrustCondition.
     */
    private final ASN1Encodable attributeTrustCondition;
    private final AlgorithmConstraintSet algorithmConstraintSet;
    private final ASN1Sequence signPolExtensions;

    public CommonRules(SignerAndVerifierRules signerAndVerifierRules,
            SigningCertTrustCondition signingCertTrustCondition, TimestampTrustCondition timestampTrustCondition,
            ASN1Encodable attributeTrustCondition, AlgorithmConstraintSet algorithmConstraintSet,
            ASN1Sequence signPolExtensions) {
        this.signerAndVerifierRules = signerAndVerifierRules;
        this.signingCertTrustCondition = signingCertTrustCondition;
        this.timestampTrustCondition = timestampTrustCondition;
        this.attributeTrustCondition = attributeTrustCondition;
        this.algorithmConstraintSet = algorithmConstraintSet;
        this.signPolExtensions = signPolExtensions;
    }

    public static CommonRules getInstance(ASN1Encodable obj) {
        ASN1Sequence seq = ASN1Sequence.getInstance(obj);
        // Every lookup starts from index 0 because, per the class comment, no untagged field
        // precedes the tagged ones in this sequence.
        int from = 0;
        return new CommonRules(
                SignerAndVerifierRules.getInstance(PolicyAsn1.tagged(seq, from, 0)),
                SigningCertTrustCondition.getInstance(PolicyAsn1.tagged(seq, from, 1)),
                TimestampTrustCondition.getInstance(PolicyAsn1.tagged(seq, from, 2)),
                PolicyAsn1.tagged(seq, from, 3),
                AlgorithmConstraintSet.getInstance(PolicyAsn1.tagged(seq, from, 4)),
                PolicyAsn1.sequenceOrNull(PolicyAsn1.tagged(seq, from, 5)));
    }

    public SignerAndVerifierRules getSignerAndVerifierRules() {
        return signerAndVerifierRules;
    }

    public SigningCertTrustCondition getSigningCertTrustCondition() {
        return signingCertTrustCondition;
    }

    public TimestampTrustCondition getTimestampTrustCondition() {
        return timestampTrustCondition;
    }

    public ASN1Encodable getAttributeTrustCondition() {
        return attributeTrustCondition;
    }

    public AlgorithmConstraintSet getAlgorithmConstraintSet() {
        return algorithmConstraintSet;
    }

    public ASN1Sequence getSignPolExtensions() {
        return signPolExtensions;
    }
}
