/*
 * Pairs the signer rules and verifier rules, read from elements 0 and 1 of one sequence through
 * SignerRules.getInstance and VerifierRules.getInstance.
 */
package pl.pelritec.pki.electronicsignaturepolicies.sigver;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;

/** RFC 3125 SignerAndVerifierRules ::= SEQUENCE { signerRules SignerRules, verifierRules VerifierRules }. */
public class SignerAndVerifierRules {

    private final SignerRules signerRules;
    private final VerifierRules verifierRules;

    public SignerAndVerifierRules(SignerRules signerRules, VerifierRules verifierRules) {
        this.signerRules = signerRules;
        this.verifierRules = verifierRules;
    }

    public static SignerAndVerifierRules getInstance(ASN1Encodable obj) {
        // A null input gives null. A present sequence must hold both elements, or getObjectAt
        // fails.
        if (obj == null) {
            return null;
        }
        ASN1Sequence seq = ASN1Sequence.getInstance(obj);
        return new SignerAndVerifierRules(SignerRules.getInstance(seq.getObjectAt(0)),
                VerifierRules.getInstance(seq.getObjectAt(1)));
    }

    public SignerRules getSignerRules() {
        return signerRules;
    }

    public VerifierRules getVerifierRules() {
        return verifierRules;
    }
}
