/*
 * Helper methods that pull values out of Bouncy Castle ASN.1 objects while decoding a signature
 * policy, turning them into IAIK object identifiers, dates, numbers and sequences. The policy
 * classes use them to read fields by position or by explicit tag. Malformed input surfaces as
 * IllegalArgumentException, or as ArithmeticException for an out-of-range enumeration.
 */
package pl.pelritec.pki.electronicsignaturepolicies;

import java.math.BigInteger;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

import iaik.asn1.ObjectID;

/**
 * Pomocnicze operacje dekodowania struktur polityki podpisu (RFC 3125, znakowanie jawne -
 * EXPLICIT TAGS).
 */
public final class PolicyAsn1 {

    private PolicyAsn1() {
    }

    /** Element o znaczniku [tag] (jawnym) spośród elementów sekwencji od pozycji from; null, gdy go brak. */
    public static ASN1Encodable tagged(ASN1Sequence seq, int from, int tag) {
        // Starting at from skips the leading fields that have no tag; untagged elements are passed
        // over, and the first element with a matching tag wins.
        for (int i = from; i < seq.size(); i++) {
            ASN1Encodable e = seq.getObjectAt(i);
            if (e instanceof ASN1TaggedObject && ((ASN1TaggedObject) e).getTagNo() == tag) {
                // With explicit tagging the inner object is returned, not the tagged wrapper.
                return ((ASN1TaggedObject) e).getExplicitBaseObject();
            }
        }
        return null;
    }

    public static ObjectID oid(ASN1Encodable e) {
        // The conversion to IAIK goes through the dotted string form of the identifier.
        return new ObjectID(ASN1ObjectIdentifier.getInstance(e).getId());
    }

    /** SEQUENCE OF OBJECT IDENTIFIER jako wektor identyfikatorów. */
    public static Vector<ObjectID> oids(ASN1Encodable e) {
        Vector<ObjectID> result = new Vector<>();
        for (ASN1Encodable o : ASN1Sequence.getInstance(e)) {
            result.add(oid(o));
        }
        return result;
    }

    public static Date time(ASN1Encodable e) {
        try {
            return ASN1GeneralizedTime.getInstance(e).getDate();
        } catch (java.text.ParseException ex) {
            // The parse error is kept as the cause.
            throw new IllegalArgumentException("Niepoprawny czas w polityce podpisu", ex);
        }
    }

    public static int enumerated(ASN1Encodable e) {
        // intValueExact throws ArithmeticException when the value does not fit in an int.
        return ASN1Enumerated.getInstance(e).intValueExact();
    }

    public static BigInteger integer(ASN1Encodable e) {
        return ASN1Integer.getInstance(e).getValue();
    }

    /** SignPolExtensions jako sekwencja; null, gdy pola brak. */
    public static ASN1Sequence sequenceOrNull(ASN1Encodable e) {
        // A null input passes through as null, which lets callers feed it the result of tagged
        // directly.
        return e == null ? null : ASN1Sequence.getInstance(e);
    }
}
