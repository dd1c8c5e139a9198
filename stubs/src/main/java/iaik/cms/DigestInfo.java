// Stands in for iaik.cms.DigestInfo of the IAIK CMS library: the PKCS#1 DigestInfo (written from the
// project's callers).
package iaik.cms;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;

import iaik.asn1.structures.AlgorithmID;

/**
 * DigestInfo ::= SEQUENCE { digestAlgorithm AlgorithmIdentifier, digest OCTET STRING }. The algorithm
 * is encoded as its AlgorithmID says (absent parameters as NULL or left out), since raw RSA
 * verification compares these bytes exactly.
 */
public class DigestInfo {

    private final AlgorithmID digestAlgorithm;
    private final byte[] digest;

    public DigestInfo(AlgorithmID digestAlgorithm, byte[] digest) {
        this.digestAlgorithm = digestAlgorithm;
        this.digest = digest.clone();
    }

    /** The DER encoding. */
    public byte[] toByteArray() {
        try {
            return new org.bouncycastle.asn1.x509.DigestInfo(digestAlgorithm.toAlgorithmIdentifier(), digest)
                    .getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
