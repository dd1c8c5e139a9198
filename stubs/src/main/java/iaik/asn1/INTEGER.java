// Stands in for iaik.asn1.INTEGER of the IAIK ASN.1 library (written from the project's callers).
package iaik.asn1;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;

/**
 * ASN.1 INTEGER; its value is a BigInteger.
 */
public class INTEGER extends ASN1Object {

    public INTEGER(BigInteger value) {
        super(new ASN1Integer(value));
    }

    public INTEGER(long value) {
        super(new ASN1Integer(value));
    }

    @Override
    public Object getValue() {
        return ((ASN1Integer) asn1).getValue();
    }
}
