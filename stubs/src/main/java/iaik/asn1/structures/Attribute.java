// Stands in for iaik.asn1.structures.Attribute of the IAIK ASN.1 library: a CMS/X.501 attribute
// (written from the project's callers).
package iaik.asn1.structures;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
 * An attribute: type OID and a SET of values.
 */
public class Attribute {

    /** Classes that decode the value of an attribute type; each has a constructor taking ASN1Object. */
    private static final Map<String, String> VALUE_CLASSES = Map.of(
            ObjectID.countersignature.getID(), "iaik.cms.attributes.CounterSignature");

    private final ObjectID type;
    private final ASN1Object[] values;

    public Attribute(ObjectID type, ASN1Object[] values) {
        this.type = type;
        this.values = values.clone();
    }

    /** Decodes an Attribute SEQUENCE { type, SET OF value }. */
    public Attribute(ASN1Object obj) throws CodingException {
        try {
            org.bouncycastle.asn1.cms.Attribute a = org.bouncycastle.asn1.cms.Attribute.getInstance(obj.toASN1Primitive());
            type = new ObjectID(a.getAttrType().getId());
            values = new ASN1Object[a.getAttrValues().size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = ASN1Object.create(a.getAttrValues().getObjectAt(i));
            }
        } catch (IllegalArgumentException | ClassCastException e) {
            throw new CodingException("Not an Attribute: " + e.getMessage());
        }
    }

    public ObjectID getType() {
        return type;
    }

    public ASN1Object[] getValue() {
        return values.clone();
    }

    /**
     * The first value decoded into its own class where one is known (a countersignature gives a
     * CounterSignature), otherwise the ASN1Object itself; null when the attribute has no value.
     */
    public Object getAttributeValue() throws CodingException {
        if (values.length == 0) {
            return null;
        }
        String className = VALUE_CLASSES.get(type.getID());
        if (className == null) {
            return values[0];
        }
        try {
            return Class.forName(className).getConstructor(ASN1Object.class).newInstance(values[0]);
        } catch (ClassNotFoundException e) {
            return values[0];
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof CodingException) {
                throw (CodingException) e.getCause();
            }
            throw new CodingException("Cannot decode " + type.getName() + ": " + e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new CodingException("Cannot decode " + type.getName() + ": " + e);
        }
    }

    public ASN1Object toASN1Object() {
        ASN1EncodableVector set = new ASN1EncodableVector();
        for (ASN1Object v : values) {
            set.add(v.toASN1Primitive());
        }
        return ASN1Object.create(new org.bouncycastle.asn1.cms.Attribute(new ASN1ObjectIdentifier(type.getID()), new DERSet(set)));
    }

    @Override
    public String toString() {
        return type.toString();
    }
}
