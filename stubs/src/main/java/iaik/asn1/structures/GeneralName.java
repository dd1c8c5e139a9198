// Stands in for iaik.asn1.structures.GeneralName of the IAIK ASN.1 library (written from the
// project's callers).
package iaik.asn1.structures;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.util.encoders.Hex;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
 * One GeneralName (RFC 5280).
 */
public class GeneralName {

    private final org.bouncycastle.asn1.x509.GeneralName name;

    public GeneralName(ASN1Object obj) throws CodingException {
        try {
            name = org.bouncycastle.asn1.x509.GeneralName.getInstance(obj.toASN1Primitive());
        } catch (IllegalArgumentException e) {
            throw new CodingException("Not a GeneralName: " + e.getMessage());
        }
    }

    /** The tag number of the name form (6 = URI, 4 = directory name...). */
    public int getType() {
        return name.getTagNo();
    }

    /**
     * A String for e-mail, DNS and URI names and IP addresses, a Name for a directory name, an
     * ObjectID for a registered ID, an ASN1Object for the other forms.
     */
    public Object getName() {
        switch (name.getTagNo()) {
            case org.bouncycastle.asn1.x509.GeneralName.rfc822Name:
            case org.bouncycastle.asn1.x509.GeneralName.dNSName:
            case org.bouncycastle.asn1.x509.GeneralName.uniformResourceIdentifier:
                return ((ASN1String) name.getName()).getString();
            case org.bouncycastle.asn1.x509.GeneralName.directoryName:
                try {
                    return new Name(ASN1Object.create(name.getName()));
                } catch (CodingException e) {
                    throw new IllegalStateException(e);
                }
            case org.bouncycastle.asn1.x509.GeneralName.iPAddress:
                byte[] address = ASN1OctetString.getInstance(name.getName()).getOctets();
                try {
                    return InetAddress.getByAddress(address).getHostAddress();
                } catch (UnknownHostException e) {
                    return Hex.toHexString(address);
                }
            case org.bouncycastle.asn1.x509.GeneralName.registeredID:
                return new ObjectID(((ASN1ObjectIdentifier) name.getName()).getId());
            default:
                return ASN1Object.create(name.getName());
        }
    }

    public ASN1Object toASN1Object() {
        return ASN1Object.create(name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GeneralName && name.equals(((GeneralName) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(getName());
    }
}
