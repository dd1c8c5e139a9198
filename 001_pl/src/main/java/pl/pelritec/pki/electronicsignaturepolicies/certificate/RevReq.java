/*
 * Stores one revocation-check requirement as an int from 0 to 5, read as an enumerated value from
 * element 0 of its sequence. The constants name the allowed values.
 */
package pl.pelritec.pki.electronicsignaturepolicies.certificate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;

import pl.pelritec.pki.electronicsignaturepolicies.PolicyAsn1;

/**
 * Wymaganie sprawdzenia unieważnienia (RFC 3125 RevReq): wartość EnuRevReq
 * clrCheck(0), ocspCheck(1), bothCheck(2), eitherCheck(3), noCheck(4), other(5).
 */
public class RevReq {

    public static final int CLR_CHECK = 0;
    public static final int OCSP_CHECK = 1;
    public static final int BOTH_CHECK = 2;
    public static final int EITHER_CHECK = 3;
    public static final int NO_CHECK = 4;
    public static final int OTHER = 5;

    private final int enuRevReq;

    public RevReq(int enuRevReq) {
        // Values outside 0..5, for example 6 or -1, are rejected here, so getEnuRevReq always
        // returns one of the six constants.
        if (enuRevReq < CLR_CHECK || enuRevReq > OTHER) {
            throw new IllegalArgumentException("Niepoprawna wartość EnuRevReq: " + enuRevReq);
        }
        this.enuRevReq = enuRevReq;
    }

    public static RevReq getInstance(ASN1Encodable obj) {
        return new RevReq(PolicyAsn1.enumerated(ASN1Sequence.getInstance(obj).getObjectAt(0)));
    }

    public int getEnuRevReq() {
        return enuRevReq;
    }
}
