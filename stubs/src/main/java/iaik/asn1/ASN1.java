// Stands in for iaik.asn1.ASN1 of the IAIK ASN.1 library: one decoded DER value (written from the
// project's callers).
package iaik.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Decodes a DER (or BER) encoding into an ASN1Object.
 */
public class ASN1 {

    private final ASN1Object object;

    public ASN1(byte[] encoding) throws CodingException {
        if (encoding == null || encoding.length == 0) {
            throw new DerInputException("No ASN.1 encoding given");
        }
        try {
            object = ASN1Object.create(ASN1Primitive.fromByteArray(encoding));
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            throw new DerInputException("Invalid ASN.1 encoding: " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() {
        return object;
    }
}
