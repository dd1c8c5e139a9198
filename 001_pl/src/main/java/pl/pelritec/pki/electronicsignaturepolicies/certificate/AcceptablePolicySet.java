/*
 * Wraps the certificate policy identifiers that PolicyAsn1.oids builds from an encoded value. A
 * null input gives a null set instead of an empty one, so a null from the [1] lookup in
 * CertificateTrustPoint stays null.
 */
package pl.pelritec.pki.electronicsignaturepolicies.certificate;

import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;

import iaik.asn1.ObjectID;
import pl.pelritec.pki.electronicsignaturepolicies.PolicyAsn1;

/** Dopuszczone polityki certyfikacji (RFC 3125 AcceptablePolicySet ::= SEQUENCE OF CertPolicyId). */
public class AcceptablePolicySet {

    private final Vector<ObjectID> certPolicyIds;

    public AcceptablePolicySet(Vector<ObjectID> certPolicyIds) {
        this.certPolicyIds = certPolicyIds;
    }

    public static AcceptablePolicySet getInstance(ASN1Encodable obj) {
        return obj == null ? null : new AcceptablePolicySet(PolicyAsn1.oids(obj));
    }

    public Vector<ObjectID> getCertPolicyIds() {
        return certPolicyIds;
    }
}
