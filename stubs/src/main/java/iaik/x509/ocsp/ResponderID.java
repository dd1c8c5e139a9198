// Stands in for iaik.x509.ocsp.ResponderID of the IAIK X.509 library: who signed a basic OCSP
// response, over BouncyCastle's ResponderID (written from the project's callers).
package iaik.x509.ocsp;

import org.bouncycastle.asn1.x500.X500Name;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;

/**
 * The responder, given either by name or by the SHA-1 hash of its public key.
 */
public class ResponderID {

    private final org.bouncycastle.asn1.ocsp.ResponderID id;

    ResponderID(org.bouncycastle.asn1.ocsp.ResponderID id) {
        this.id = id;
    }

    /** The responder's name, or null when it is given by key hash. */
    public Name getName() {
        X500Name name = id.getName();
        if (name == null) {
            return null;
        }
        try {
            return new Name(ASN1Object.create(name));
        } catch (CodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The SHA-1 hash of the responder's public key, or null when it is given by name. */
    public byte[] getKeyHash() {
        return id.getKeyHash();
    }
}
