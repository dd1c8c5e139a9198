// Stands in for iaik.utils.RFC2253NameParser of the IAIK utility library: RFC 2253 strings to Name,
// parsed with BouncyCastle (written from the project's callers).
package iaik.utils;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

/**
 * Parses a distinguished name string ("CN=A,O=B,C=PL", most specific RDN first) into a Name.
 * Attribute keywords are the usual ones (CN, O, OU, C, L, ST, SERIALNUMBER, E...), "OID.n.n" or dotted
 * OIDs, plus those added with {@link #register}; "#hex" values are read as DER.
 */
public class RFC2253NameParser {

    /** Keywords added with register, upper case. Shared by all parsers. */
    private static final Map<String, ASN1ObjectIdentifier> KEYWORDS = new ConcurrentHashMap<>();

    private static final X500NameStyle STYLE = new BCStyle() {
        @Override
        public ASN1ObjectIdentifier attrNameToOID(String attrName) {
            ASN1ObjectIdentifier oid = KEYWORDS.get(attrName.trim().toUpperCase(Locale.ROOT));
            return oid != null ? oid : super.attrNameToOID(attrName);
        }
    };

    private final String dn;

    public RFC2253NameParser(String dn) {
        this.dn = dn;
    }

    public Name parse() throws RFC2253NameParserException {
        if (dn == null) {
            throw new RFC2253NameParserException("No name to parse");
        }
        try {
            RDN[] rdns = IETFUtils.rDNsFromString(dn, STYLE);
            // the string lists the most specific RDN first, the encoding last
            RDN[] ordered = new RDN[rdns.length];
            for (int i = 0; i < rdns.length; i++) {
                ordered[i] = rdns[rdns.length - 1 - i];
            }
            return new Name(ASN1Object.create(new X500Name(ordered)));
        } catch (IllegalArgumentException | CodingException e) {
            throw new RFC2253NameParserException("Invalid name \"" + dn + "\": " + e.getMessage());
        }
    }

    /** Makes the keyword (matched without regard to case) stand for the given attribute type. */
    public static void register(String keyword, ObjectID oid) {
        KEYWORDS.put(keyword.trim().toUpperCase(Locale.ROOT), new ASN1ObjectIdentifier(oid.getID()));
    }
}
