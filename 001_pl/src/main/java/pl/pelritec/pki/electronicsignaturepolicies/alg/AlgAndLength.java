/*
 * Pairs an algorithm identifier with an optional minimum key length, both decoded from a short
 * ASN.1 sequence; the getters return the stored values.
 */
package pl.pelritec.pki.electronicsignaturepolicies.alg;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

import iaik.asn1.ObjectID;
import pl.pelritec.pki.electronicsignaturepolicies.PolicyAsn1;

/**
 * Dopuszczony algorytm z opcjonalną minimalną długością klucza (RFC 3125 AlgAndLength).
 */
public class AlgAndLength {

    private final ObjectID algID;
    private final BigInteger minKeyLength;

    public AlgAndLength(ObjectID algID, BigInteger minKeyLength) {
        this.algID = algID;
        this.minKeyLength = minKeyLength;
    }

    public static AlgAndLength getInstance(ASN1Encodable obj) {
        ASN1Sequence seq = ASN1Sequence.getInstance(obj);
        BigInteger min = null;
        // The second element is taken as the length only when it is an ASN1Integer. Any other
        // type, or a one-element sequence, leaves min null, and the identifier always comes from
        // element 0.
        if (seq.size() > 1 && seq.getObjectAt(1) instanceof ASN1Integer) {
            min = PolicyAsn1.integer(seq.getObjectAt(1));
        }
        return new AlgAndLength(PolicyAsn1.oid(seq.getObjectAt(0)), min);
    }

    public ObjectID getAlgID() {
        return algID;
    }

    /** Minimalna długość klucza w bitach; null, gdy nie określono. */
    public BigInteger getMinKeyLength() {
        return minKeyLength;
    }
}
