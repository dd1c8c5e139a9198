// Stands in for iaik.asn1.SEQUENCE of the IAIK ASN.1 library (written from the project's callers).
package iaik.asn1;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

/**
 * ASN.1 SEQUENCE; its value is the array of its components.
 */
public class SEQUENCE extends ASN1Object {

    public SEQUENCE() {
        super(new DERSequence());
    }

    SEQUENCE(ASN1Sequence sequence) {
        super(sequence);
    }

    /** Appends a component at the end. */
    public void addComponent(ASN1Object component) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.addAll(((ASN1Sequence) asn1).toArray());
        v.add(component.toASN1Primitive());
        asn1 = new DERSequence(v);
    }

    @Override
    public Object getValue() {
        ASN1Sequence seq = (ASN1Sequence) asn1;
        ASN1Object[] values = new ASN1Object[seq.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = create(seq.getObjectAt(i));
        }
        return values;
    }
}
