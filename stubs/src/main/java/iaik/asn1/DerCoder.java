// Stands in for iaik.asn1.DerCoder of the IAIK ASN.1 library (written from the project's callers).
package iaik.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;

/**
 * DER decoding and encoding of ASN1Objects.
 */
public class DerCoder {

    private DerCoder() {
    }

    public static ASN1Object decode(byte[] encoding) throws CodingException {
        return new ASN1(encoding).toASN1Object();
    }

    public static byte[] encode(ASN1Object object) throws CodingException {
        try {
            return object.toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new CodingException("Cannot encode: " + e.getMessage());
        }
    }
}
