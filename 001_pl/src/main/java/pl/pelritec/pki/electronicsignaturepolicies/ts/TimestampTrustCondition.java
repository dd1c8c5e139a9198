/*
 * Parses a timestamp trust condition of a signature policy. getInstance reads each of the five
 * optional fields by its context tag, 0 to 4, from one sequence. It turns tags 3 and 4 into
 * DeltaTime values through deltaTime, then stores everything. Any field may end up null, so
 * callers must check each getter's result.
 */
package pl.pelritec.pki.electronicsignaturepolicies.ts;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;

import pl.pelritec.pki.electronicsignaturepolicies.PolicyAsn1;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertRevReq;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertificateTrustTrees;

/**
 * Warunki zaufania do znaczników czasu (RFC 3125 TimestampTrustCondition; wszystkie pola
 * opcjonalne): [0] ttsCertificateTrustTrees, [1] ttsRevReq, [2] ttsNameConstraints,
 * [3] cautionPeriod, [4] signatureTimestampDelay.
 */
public class TimestampTrustCondition {

    private final CertificateTrustTrees ttsCertificateTrustTrees;
    private final CertRevReq ttsRevReq;
    private final ASN1Encodable ttsNameConstraints;
    private final DeltaTime cautionPeriod;
    private final DeltaTime signatureTimestampDelay;

    public TimestampTrustCondition(CertificateTrustTrees ttsCertificateTrustTrees, CertRevReq ttsRevReq,
            ASN1Encodable ttsNameConstraints, DeltaTime cautionPeriod, DeltaTime signatureTimestampDelay) {
        this.ttsCertificateTrustTrees = ttsCertificateTrustTrees;
        this.ttsRevReq = ttsRevReq;
        this.ttsNameConstraints = ttsNameConstraints;
        this.cautionPeriod = cautionPeriod;
        this.signatureTimestampDelay = signatureTimestampDelay;
    }

    public static TimestampTrustCondition getInstance(ASN1Encodable obj) {
        // A null input gives a null condition rather than an exception, so an absent optional
        // condition can be passed straight through.
        if (obj == null) {
            return null;
        }
        ASN1Sequence seq = ASN1Sequence.getInstance(obj);
        // The last argument of each tagged call, 0 to 4, is the field's tag in the class comment's
        // order, and the constructor arguments follow that same order.
        return new TimestampTrustCondition(
                CertificateTrustTrees.getInstance(PolicyAsn1.tagged(seq, 0, 0)),
                CertRevReq.getInstance(PolicyAsn1.tagged(seq, 0, 1)),
                PolicyAsn1.tagged(seq, 0, 2),
                deltaTime(PolicyAsn1.tagged(seq, 0, 3)),
                deltaTime(PolicyAsn1.tagged(seq, 0, 4)));
    }

    /** DeltaTime ::= SEQUENCE { deltaSeconds, deltaMinutes, deltaHours, deltaDays INTEGER }. */
    private static DeltaTime deltaTime(ASN1Encodable obj) {
        // An absent caution period or timestamp delay stays null instead of becoming a zero-length
        // DeltaTime.
        if (obj == null) {
            return null;
        }
        ASN1Sequence seq = ASN1Sequence.getInstance(obj);
        // Elements 0 to 3 are seconds, minutes, hours and days, which matches the DeltaTime
        // constructor order. intValueExact throws instead of truncating when a value does not fit
        // in an int.
        return new DeltaTime(PolicyAsn1.integer(seq.getObjectAt(0)).intValueExact(),
                PolicyAsn1.integer(seq.getObjectAt(1)).intValueExact(),
                PolicyAsn1.integer(seq.getObjectAt(2)).intValueExact(),
                PolicyAsn1.integer(seq.getObjectAt(3)).intValueExact());
    }

    public CertificateTrustTrees getTTSCertifcateTrustTrees() {
        return ttsCertificateTrustTrees;
    }

    public CertRevReq getTTSRevReq() {
        return ttsRevReq;
    }

    public ASN1Encodable getTTSNameConstraints() {
        return ttsNameConstraints;
    }

    public DeltaTime getCautionPeriod() {
        return cautionPeriod;
    }

    public DeltaTime getSignatureTimestampDelay() {
        return signatureTimestampDelay;
    }
}
