// Stands in for iaik.asn1.ObjectID of the IAIK ASN.1 library: an OBJECT IDENTIFIER with a readable
// name (written from the project's callers).
package iaik.asn1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * ASN.1 OBJECT IDENTIFIER. Equal when the dotted identifiers are equal. A name given to the
 * constructor is remembered for that identifier, so decoded copies show it too.
 */
public class ObjectID extends ASN1Object {

    private static final Map<String, String> NAMES = new ConcurrentHashMap<>();

    public static final ObjectID commonName = new ObjectID("2.5.4.3", "commonName");
    public static final ObjectID emailAddress = new ObjectID("1.2.840.113549.1.9.1", "emailAddress");
    public static final ObjectID contentType = new ObjectID("1.2.840.113549.1.9.3", "contentType");
    public static final ObjectID messageDigest = new ObjectID("1.2.840.113549.1.9.4", "messageDigest");
    public static final ObjectID signingTime = new ObjectID("1.2.840.113549.1.9.5", "signingTime");
    public static final ObjectID countersignature = new ObjectID("1.2.840.113549.1.9.6", "countersignature");
    public static final ObjectID contentHint = new ObjectID("1.2.840.113549.1.9.16.2.4", "contentHint");
    public static final ObjectID contentIdentifier = new ObjectID("1.2.840.113549.1.9.16.2.7", "contentIdentifier");
    public static final ObjectID signingCertificate = new ObjectID("1.2.840.113549.1.9.16.2.12", "signingCertificate");
    public static final ObjectID timeStampToken = new ObjectID("1.2.840.113549.1.9.16.2.14", "timeStampToken");
    public static final ObjectID signingCertificateV2 = new ObjectID("1.2.840.113549.1.9.16.2.47", "signingCertificateV2");
    public static final ObjectID cms_data = new ObjectID("1.2.840.113549.1.7.1", "data");
    public static final ObjectID pkcs7_data = cms_data;
    public static final ObjectID ocsp = new ObjectID("1.3.6.1.5.5.7.48.1", "ocsp");
    public static final ObjectID anyPolicy = new ObjectID("2.5.29.32.0", "anyPolicy");

    private final String name;

    public ObjectID(String oid) {
        this(oid, null);
    }

    public ObjectID(String oid, String name) {
        super(new ASN1ObjectIdentifier(oid));
        this.name = name;
        if (name != null) {
            NAMES.putIfAbsent(oid, name);
        }
    }

    /** The dotted form, e.g. "2.5.4.3". */
    public String getID() {
        return ((ASN1ObjectIdentifier) asn1).getId();
    }

    /** The readable name, or the dotted form when none is known. */
    public String getName() {
        if (name != null) {
            return name;
        }
        return NAMES.getOrDefault(getID(), getID());
    }

    @Override
    public Object getValue() {
        return getID();
    }

    @Override
    public String toString() {
        String n = getName();
        return n.equals(getID()) ? n : n + " (" + getID() + ")";
    }
}
