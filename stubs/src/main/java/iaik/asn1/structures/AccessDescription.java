// Stands in for iaik.asn1.structures.AccessDescription of the IAIK ASN.1 library (written from the
// project's callers).
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
 * One entry of an Authority/Subject Information Access extension: access method and location.
 */
public class AccessDescription {

    private final org.bouncycastle.asn1.x509.AccessDescription description;

    public AccessDescription(ASN1Object obj) throws CodingException {
        try {
            description = org.bouncycastle.asn1.x509.AccessDescription.getInstance(obj.toASN1Primitive());
        } catch (IllegalArgumentException e) {
            throw new CodingException("Not an AccessDescription: " + e.getMessage());
        }
    }

    public ObjectID getAccessMethod() {
        return new ObjectID(description.getAccessMethod().getId());
    }

    public GeneralName getAccessLocation() {
        try {
            return new GeneralName(ASN1Object.create(description.getAccessLocation()));
        } catch (CodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public ASN1Object toASN1Object() {
        return ASN1Object.create(description);
    }

    @Override
    public String toString() {
        return getAccessMethod() + ": " + getAccessLocation();
    }
}
