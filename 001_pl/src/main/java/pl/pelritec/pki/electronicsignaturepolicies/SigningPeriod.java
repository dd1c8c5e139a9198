package pl.pelritec.pki.electronicsignaturepolicies;

import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Okres, w którym podpis zgodny z polityką może być złożony (RFC 3125 SigningPeriod).
 * {@code notAfter} jest opcjonalne.
 */
public class SigningPeriod {

    private final Date notBefore;
    private final Date notAfter;

    public SigningPeriod(Date notBefore, Date notAfter) {
        this.notBefore = notBefore;
        this.notAfter = notAfter;
    }

    public static SigningPeriod getInstance(ASN1Encodable obj) {
        ASN1Sequence seq = ASN1Sequence.getInstance(obj);
        return new SigningPeriod(PolicyAsn1.time(seq.getObjectAt(0)),
                seq.size() > 1 ? PolicyAsn1.time(seq.getObjectAt(1)) : null);
    }

    /** Czy podana chwila mieści się w okresie (granice włącznie). */
    public boolean contains(Date date) {
        return !date.before(notBefore) && (notAfter == null || !date.after(notAfter));
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public Date getNotAfter() {
        return notAfter;
    }
}
