/*
 * Decodes a sequence of commitment rules in encoding order, each through
 * CommitmentRule.getInstance, and exposes the resulting list.
 */
package pl.pelritec.pki.electronicsignaturepolicies.commitment;

import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;

/** RFC 3125 CommitmentRules ::= SEQUENCE OF CommitmentRule. */
public class CommitmentRules {

    private final Vector<CommitmentRule> commitmentRules;

    public CommitmentRules(Vector<CommitmentRule> commitmentRules) {
        this.commitmentRules = commitmentRules;
    }

    public static CommitmentRules getInstance(ASN1Encodable obj) {
        // Unlike the optional-field classes there is no null check, so the input must be present.
        // An empty sequence yields an empty list.
        Vector<CommitmentRule> list = new Vector<>();
        for (ASN1Encodable e : ASN1Sequence.getInstance(obj)) {
            list.add(CommitmentRule.getInstance(e));
        }
        return new CommitmentRules(list);
    }

    public Vector<CommitmentRule> getCommitmentRules() {
        return commitmentRules;
    }
}
