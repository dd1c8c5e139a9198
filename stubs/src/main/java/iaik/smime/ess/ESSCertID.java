// Stands in for iaik.smime.ess.ESSCertID of the IAIK S/MIME library: one certificate reference of a
// signing-certificate attribute, ESSCertID or ESSCertIDv2 (written from the project's callers).
package iaik.smime.ess;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * A certificate reference: the hash of a certificate and optionally its issuer and serial number.
 */
public class ESSCertID {

    private final ASN1Encodable value;

    ESSCertID(ASN1Encodable value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
