package pl.pelritec.pki.electronicsignaturepolicies.commitment;

import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1Sequence;

import pl.pelritec.pki.electronicsignaturepolicies.PolicyAsn1;

/**
 * Rodzaje zobowiązań, których dotyczy reguła (RFC 3125 SelectedCommitmentTypes ::= SEQUENCE OF
 * CHOICE { empty NULL, recognizedCommitmentType CommitmentType }). Element {@code empty} jest
 * reprezentowany stałą {@link #EMPTY}, rozpoznany rodzaj - identyfikatorem {@link iaik.asn1.ObjectID}.
 */
public class SelectedCommitmentTypes {

    /** Wybór {@code empty}: reguła dotyczy podpisu bez wskazanego rodzaju zobowiązania. */
    public static final Object EMPTY = new Object() {
        @Override
        public String toString() {
            return "empty";
        }
    };

    private final Vector<Object> selectedCommitmentTypes;

    public SelectedCommitmentTypes(Vector<Object> selectedCommitmentTypes) {
        this.selectedCommitmentTypes = selectedCommitmentTypes;
    }

    public static SelectedCommitmentTypes getInstance(ASN1Encodable obj) {
        Vector<Object> list = new Vector<>();
        for (ASN1Encodable e : ASN1Sequence.getInstance(obj)) {
            if (e instanceof ASN1Null) {
                list.add(EMPTY);
            } else {
                // CommitmentType ::= SEQUENCE { identifier OBJECT IDENTIFIER, ... }
                list.add(PolicyAsn1.oid(ASN1Sequence.getInstance(e).getObjectAt(0)));
            }
        }
        return new SelectedCommitmentTypes(list);
    }

    public Vector<Object> getSelectedCommitmentTypes() {
        return selectedCommitmentTypes;
    }
}
