// Stands in for iaik.x509.extensions.AuthorityInfoAccess of the IAIK X.509 library (written from the
// project's callers).
package iaik.x509.extensions;

import java.util.ArrayList;
import java.util.List;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AccessDescription;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/**
 * The Authority Information Access extension (RFC 5280, 4.2.2.1): where to find the issuer's
 * certificate and the OCSP responder.
 */
public class AuthorityInfoAccess extends V3Extension {

    public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.1", "AuthorityInfoAccess");

    private final List<AccessDescription> descriptions = new ArrayList<>();

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Object obj) throws X509ExtensionException {
        descriptions.clear();
        try {
            for (int i = 0; i < obj.countComponents(); i++) {
                descriptions.add(new AccessDescription(obj.getComponentAt(i)));
            }
        } catch (CodingException e) {
            throw new X509ExtensionException("Invalid AuthorityInfoAccess: " + e.getMessage());
        }
    }

    @Override
    public ASN1Object toASN1Object() throws X509ExtensionException {
        SEQUENCE seq = new SEQUENCE();
        for (AccessDescription d : descriptions) {
            seq.addComponent(d.toASN1Object());
        }
        return seq;
    }

    /** The first description with the given access method, or null. */
    public AccessDescription getAccessDescription(ObjectID accessMethod) {
        for (AccessDescription d : descriptions) {
            if (d.getAccessMethod().equals(accessMethod)) {
                return d;
            }
        }
        return null;
    }

    @Override
    public int hashCode() {
        return oid.hashCode();
    }

    @Override
    public String toString() {
        return descriptions.toString();
    }
}
