/*
 * Groups four optional AlgorithmConstraints lists, read from context-tagged fields of one
 * sequence: for the signer, end-entity certificates, CA certificates and the time-stamp authority
 * certificate. getInstance asks PolicyAsn1.tagged for tags 0, 1, 2 and 4 and passes each result to
 * AlgorithmConstraints.getInstance. That method turns a null into a null list, so a null from
 * tagged gives a null getter result rather than an empty list.
 */
package pl.pelritec.pki.electronicsignaturepolicies.alg;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;

import pl.pelritec.pki.electronicsignaturepolicies.PolicyAsn1;

/**
 * Ograniczenia algorytmów dla podpisującego, certyfikatów końcowych, certyfikatów CA i urzędu
 * znacznika czasu (RFC 3125 AlgorithmConstraintSet, pola [0], [1], [2] i [4]; pole [3] -
 * certyfikaty urzędów atrybutów - jest pomijane).
 */
public class AlgorithmConstraintSet {

    private final AlgorithmConstraints signerAlgorithmConstraints;
    private final AlgorithmConstraints eeCertAlgorithmConstraints;
    private final AlgorithmConstraints caCertAlgorithmConstraints;
    private final AlgorithmConstraints tsaCertAlgorithmConstraints;

    public AlgorithmConstraintSet(AlgorithmConstraints signerAlgorithmConstraints,
            AlgorithmConstraints eeCertAlgorithmConstraints, AlgorithmConstraints caCertAlgorithmConstraints,
            AlgorithmConstraints tsaCertAlgorithmConstraints) {
        this.signerAlgorithmConstraints = signerAlgorithmConstraints;
        this.eeCertAlgorithmConstraints = eeCertAlgorithmConstraints;
        this.caCertAlgorithmConstraints = caCertAlgorithmConstraints;
        this.tsaCertAlgorithmConstraints = tsaCertAlgorithmConstraints;
    }

    public static AlgorithmConstraintSet getInstance(ASN1Encodable obj) {
        // A null input, such as CommonRules passes when its [4] lookup yields null, gives null
        // instead of an empty set, so callers must check for null.
        if (obj == null) {
            return null;
        }
        ASN1Sequence seq = ASN1Sequence.getInstance(obj);
        // Tag 3 is never requested, so that field is not decoded even when present.
        return new AlgorithmConstraintSet(
                AlgorithmConstraints.getInstance(PolicyAsn1.tagged(seq, 0, 0)),
                AlgorithmConstraints.getInstance(PolicyAsn1.tagged(seq, 0, 1)),
                AlgorithmConstraints.getInstance(PolicyAsn1.tagged(seq, 0, 2)),
                AlgorithmConstraints.getInstance(PolicyAsn1.tagged(seq, 0, 4)));
    }

    public AlgorithmConstraints getSignerAlgorithmConstraints() {
        return signerAlgorithmConstraints;
    }

    public AlgorithmConstraints getEECertAlgorithmConstraints() {
        return eeCertAlgorithmConstraints;
    }

    public AlgorithmConstraints getCACertAlgorithmConstraints() {
        return caCertAlgorithmConstraints;
    }

    public AlgorithmConstraints getTSACertAlgorithmConstraints() {
        return tsaCertAlgorithmConstraints;
    }
}
