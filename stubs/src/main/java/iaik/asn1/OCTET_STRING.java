// Stands in for iaik.asn1.OCTET_STRING of the IAIK ASN.1 library (written from the project's callers).
package iaik.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;

/**
 * ASN.1 OCTET STRING; its value is a byte array.
 */
public class OCTET_STRING extends ASN1Object {

    public OCTET_STRING(byte[] value) {
        super(new DEROctetString(value));
    }

    /** All octets, also of a constructed (BER) string. */
    public byte[] getWholeValue() throws IOException {
        return ((ASN1OctetString) asn1).getOctets();
    }

    @Override
    public Object getValue() {
        return ((ASN1OctetString) asn1).getOctets();
    }
}
