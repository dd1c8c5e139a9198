// Stands in for iaik.asn1.ASN1Object of the IAIK ASN.1 library: a thin wrapper over a BouncyCastle
// ASN1Primitive (written from the project's callers).
package iaik.asn1;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTCTime;

/**
 * Base of all ASN.1 values. Each instance holds one immutable BouncyCastle primitive; constructed
 * values (SEQUENCE, SET, explicitly tagged) expose their components wrapped again as ASN1Objects.
 */
public abstract class ASN1Object implements Cloneable {

    /** The wrapped value. */
    protected ASN1Primitive asn1;

    protected ASN1Object(ASN1Encodable value) {
        this.asn1 = value.toASN1Primitive();
    }

    /**
     * Wraps a BouncyCastle value into the matching class (ObjectID, INTEGER, OCTET_STRING, SEQUENCE,
     * or a generic ASN1Object for the other types).
     */
    public static ASN1Object create(ASN1Encodable value) {
        ASN1Primitive p = value.toASN1Primitive();
        if (p instanceof ASN1ObjectIdentifier) {
            return new ObjectID(((ASN1ObjectIdentifier) p).getId());
        } else if (p instanceof ASN1Integer) {
            return new INTEGER(((ASN1Integer) p).getValue());
        } else if (p instanceof ASN1OctetString) {
            return new OCTET_STRING(((ASN1OctetString) p).getOctets());
        } else if (p instanceof ASN1Sequence) {
            return new SEQUENCE((ASN1Sequence) p);
        }
        return new Any(p);
    }

    /** The BouncyCastle form of this value. */
    public ASN1Primitive toASN1Primitive() {
        return asn1;
    }

    public int countComponents() throws CodingException {
        return components().length;
    }

    public ASN1Object getComponentAt(int index) throws CodingException {
        ASN1Encodable[] components = components();
        if (index < 0 || index >= components.length) {
            throw new CodingException("No component " + index + " (the value has " + components.length + ")");
        }
        return create(components[index]);
    }

    private ASN1Encodable[] components() throws CodingException {
        if (asn1 instanceof ASN1Sequence) {
            return ((ASN1Sequence) asn1).toArray();
        } else if (asn1 instanceof ASN1Set) {
            return ((ASN1Set) asn1).toArray();
        } else if (asn1 instanceof ASN1TaggedObject && ((ASN1TaggedObject) asn1).isExplicit()) {
            return new ASN1Encodable[] { ((ASN1TaggedObject) asn1).getBaseObject() };
        }
        throw new CodingException("Not a constructed ASN.1 value: " + asn1.getClass().getSimpleName());
    }

    /**
     * The Java value: String for character strings, Boolean, java.util.Date for times, byte[] for bit
     * strings, ASN1Object[] for SEQUENCE and SET, null for NULL; subclasses return their own type.
     */
    public Object getValue() {
        try {
            if (asn1 instanceof ASN1String) {
                return ((ASN1String) asn1).getString();
            } else if (asn1 instanceof ASN1Boolean) {
                return ((ASN1Boolean) asn1).isTrue();
            } else if (asn1 instanceof ASN1UTCTime) {
                return ((ASN1UTCTime) asn1).getAdjustedDate();
            } else if (asn1 instanceof ASN1GeneralizedTime) {
                return ((ASN1GeneralizedTime) asn1).getDate();
            } else if (asn1 instanceof ASN1BitString) {
                return ((ASN1BitString) asn1).getBytes();
            } else if (asn1 instanceof ASN1Null) {
                return null;
            } else if (asn1 instanceof ASN1Set) {
                ASN1Set set = (ASN1Set) asn1;
                ASN1Object[] values = new ASN1Object[set.size()];
                int i = 0;
                for (Enumeration<?> e = set.getObjects(); e.hasMoreElements();) {
                    values[i++] = create((ASN1Encodable) e.nextElement());
                }
                return values;
            }
        } catch (java.text.ParseException e) {
            throw new IllegalStateException("Invalid time value", e);
        }
        return asn1;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ASN1Object && asn1.equals(((ASN1Object) o).asn1);
    }

    @Override
    public int hashCode() {
        return asn1.hashCode();
    }

    @Override
    public String toString() {
        return asn1.toString();
    }

    /** Any ASN.1 type without its own class here. */
    private static final class Any extends ASN1Object {
        Any(ASN1Primitive p) {
            super(p);
        }
    }
}
