/*
 * Wraps the attribute identifiers that PolicyAsn1.oids decodes from one element. SignerRules uses
 * two instances, one for mandated signed attributes and one for unsigned attributes. There is no
 * null check here, unlike AcceptablePolicySet.
 */
package pl.pelritec.pki.electronicsignaturepolicies.sigver;

import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;

import iaik.asn1.ObjectID;
import pl.pelritec.pki.electronicsignaturepolicies.PolicyAsn1;

/** Wymagane atrybuty (RFC 3125 CMSAttrs ::= SEQUENCE OF OBJECT IDENTIFIER). */
public class CMSAttrs {

    private final Vector<ObjectID> objectsIDs;

    public CMSAttrs(Vector<ObjectID> objectsIDs) {
        this.objectsIDs = objectsIDs;
    }

    public static CMSAttrs getInstance(ASN1Encodable obj) {
        return new CMSAttrs(PolicyAsn1.oids(obj));
    }

    public Vector<ObjectID> getObjectsIDs() {
        return objectsIDs;
    }
}
