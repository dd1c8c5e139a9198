/*
 * Holds an ordered list of AlgAndLength entries, decoded one per element of an ASN.1 sequence, and
 * looks entries up by algorithm identifier.
 */
package pl.pelritec.pki.electronicsignaturepolicies.alg;

import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;

import iaik.asn1.ObjectID;

/** Lista dopuszczonych algorytmów (RFC 3125 AlgorithmConstraints ::= SEQUENCE OF AlgAndLength). */
public class AlgorithmConstraints {

    private final Vector<AlgAndLength> algorithmConstraints;

    public AlgorithmConstraints(Vector<AlgAndLength> algorithmConstraints) {
        this.algorithmConstraints = algorithmConstraints;
    }

    public static AlgorithmConstraints getInstance(ASN1Encodable obj) {
        // A null input gives null, not an empty list. An empty sequence gives an empty list, for
        // which find always returns null.
        if (obj == null) {
            return null;
        }
        Vector<AlgAndLength> list = new Vector<>();
        for (ASN1Encodable e : ASN1Sequence.getInstance(obj)) {
            list.add(AlgAndLength.getInstance(e));
        }
        return new AlgorithmConstraints(list);
    }

    public Vector<AlgAndLength> getAlgorithmConstraints() {
        return algorithmConstraints;
    }

    /** Pierwszy wpis dla algorytmu o podanym identyfikatorze; null, gdy algorytm nie jest dopuszczony. */
    public AlgAndLength find(ObjectID algorithm) {
        // Scans in decoding order and returns the first match, so any later entry with the same
        // identifier is never reached.
        for (AlgAndLength a : algorithmConstraints) {
            if (a.getAlgID().equals(algorithm)) {
                return a;
            }
        }
        return null;
    }
}
