/*
 * Holds the decoded content of a signature policy: identifier, issue date, issuer names, field of
 * application, validation rules and optional extensions. getInstance reads these fields by
 * position from a SEQUENCE and also keeps its DER encoding. Objects built through the public
 * constructor have no encoding, so getEncoded returns null for them.
 */
package pl.pelritec.pki.electronicsignaturepolicies;

import java.io.IOException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x509.GeneralNames;

import iaik.asn1.ObjectID;

/**
 * Treść polityki podpisu (RFC 3125 SignPolicyInfo): identyfikator, data wydania, wystawca,
 * zakres stosowania i reguły weryfikacji.
 */
public class SignPolicyInfo {

    private final ObjectID signPolicyIdentifier;
    private final Date dateOfIssue;
    private final GeneralNames policyIssuerName;
    private final String fieldOfApplication;
    private final SignatureValidationPolicy signatureValidationPolicy;
    private final ASN1Sequence signPolExtensions;
    /**
     * Set only by getInstance; the public constructor passes null.
     */
    private final byte[] encoded;

    public SignPolicyInfo(ObjectID signPolicyIdentifier, Date dateOfIssue, GeneralNames policyIssuerName,
            String fieldOfApplication, SignatureValidationPolicy signatureValidationPolicy,
            ASN1Sequence signPolExtensions) {
        this(signPolicyIdentifier, dateOfIssue, policyIssuerName, fieldOfApplication,
                signatureValidationPolicy, signPolExtensions, null);
    }

    private SignPolicyInfo(ObjectID signPolicyIdentifier, Date dateOfIssue, GeneralNames policyIssuerName,
            String fieldOfApplication, SignatureValidationPolicy signatureValidationPolicy,
            ASN1Sequence signPolExtensions, byte[] encoded) {
        this.signPolicyIdentifier = signPolicyIdentifier;
        this.dateOfIssue = dateOfIssue;
        this.policyIssuerName = policyIssuerName;
        this.fieldOfApplication = fieldOfApplication;
        this.signatureValidationPolicy = signatureValidationPolicy;
        this.signPolExtensions = signPolExtensions;
        this.encoded = encoded;
    }

    public static SignPolicyInfo getInstance(ASN1Encodable obj) throws IOException {
        ASN1Sequence seq = ASN1Sequence.getInstance(obj);
        // Fields 0 to 4 are required and read by position, so a shorter sequence fails; field 3
        // must be an ASN.1 string type, otherwise the cast throws ClassCastException.
        return new SignPolicyInfo(
                PolicyAsn1.oid(seq.getObjectAt(0)),
                PolicyAsn1.time(seq.getObjectAt(1)),
                GeneralNames.getInstance(seq.getObjectAt(2)),
                ((ASN1String) seq.getObjectAt(3)).getString(),
                SignatureValidationPolicy.getInstance(seq.getObjectAt(4)),
                seq.size() > 5 ? ASN1Sequence.getInstance(seq.getObjectAt(5)) : null,
                seq.getEncoded("DER"));
    }

    public ObjectID getSignPolicyIdentifier() {
        return signPolicyIdentifier;
    }

    public SignatureValidationPolicy getSignatureValidationPolicy() {
        return signatureValidationPolicy;
    }

    public ASN1Sequence getSignPolExtensions() {
        return signPolExtensions;
    }

    /** Kodowanie DER struktury (tylko dla polityki zdekodowanej z DER; inaczej null). */
    public byte[] getEncoded() {
        // A copy is returned so callers cannot change the stored encoding.
        return encoded == null ? null : encoded.clone();
    }
}
