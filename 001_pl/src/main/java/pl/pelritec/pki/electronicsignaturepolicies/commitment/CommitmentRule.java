package pl.pelritec.pki.electronicsignaturepolicies.commitment;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Reguła dla wybranych rodzajów zobowiązań (RFC 3125 CommitmentRule). Odczytywane są tylko
 * rodzaje zobowiązań; własne reguły reguły zobowiązania (pola [0]..[5]) są pomijane.
 */
public class CommitmentRule {

    private final SelectedCommitmentTypes selCommitmentTypes;

    public CommitmentRule(SelectedCommitmentTypes selCommitmentTypes) {
        this.selCommitmentTypes = selCommitmentTypes;
    }

    public static CommitmentRule getInstance(ASN1Encodable obj) {
        return new CommitmentRule(SelectedCommitmentTypes.getInstance(ASN1Sequence.getInstance(obj).getObjectAt(0)));
    }

    public SelectedCommitmentTypes getSelCommitmentTypes() {
        return selCommitmentTypes;
    }
}
