// Stands in for iaik.asn1.structures.Name of the IAIK ASN.1 library: an X.500 distinguished name
// over BouncyCastle's X500Name (written from the project's callers).
package iaik.asn1.structures;

import java.security.Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

/**
 * A distinguished name. getName() gives the RFC 2253 string: most specific RDN first, RDNs
 * separated by "," (no space), multi-valued RDNs joined by "+", values escaped as RFC 2253 says.
 */
public class Name implements Principal {

    private final X500Name name;

    public Name(ASN1Object obj) throws CodingException {
        try {
            name = X500Name.getInstance(obj.toASN1Primitive());
        } catch (IllegalArgumentException e) {
            throw new CodingException("Not a Name: " + e.getMessage());
        }
    }

    /** The RFC 2253 form, e.g. "CN=Jan Kowalski,O=Firma,C=PL". */
    @Override
    public String getName() {
        RDN[] rdns = name.getRDNs();
        StringBuilder sb = new StringBuilder();
        for (int i = rdns.length - 1; i >= 0; i--) {
            if (i < rdns.length - 1) {
                sb.append(',');
            }
            AttributeTypeAndValue[] values = rdns[i].getTypesAndValues();
            for (int j = 0; j < values.length; j++) {
                if (j > 0) {
                    sb.append('+');
                }
                sb.append(keyword(values[j].getType())).append('=').append(IETFUtils.valueToString(values[j].getValue()));
            }
        }
        return sb.toString();
    }

    private static String keyword(ASN1ObjectIdentifier type) {
        String keyword = BCStyle.INSTANCE.oidToDisplayName(type);
        return keyword != null ? keyword : type.getId();
    }

    public ASN1Object toASN1Object() {
        return ASN1Object.create(name);
    }

    /** Equal when the names match after the usual canonical comparison of values. */
    @Override
    public boolean equals(Object o) {
        return o instanceof Name && name.equals(((Name) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}
