package pl.pelritec.pki.electronicsignaturepolicies;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

/**
 * Polityka podpisu w postaci ASN.1 (RFC 3125 / ETSI TR 102 272):
 * <pre>
 * SignaturePolicy ::= SEQUENCE {
 *     signPolicyHashAlg AlgorithmIdentifier,
 *     signPolicyInfo    SignPolicyInfo,
 *     signPolicyHash    OCTET STRING OPTIONAL }
 * </pre>
 * Tworzona z kodowania DER pliku polityki (np. {@code policy/cades.spol}).
 */
public class SignaturePolicy {

    private static final Logger logger = LogManager.getLogger(SignaturePolicy.class);

    private final AlgorithmID signPolicyHashAlg;
    private final SignPolicyInfo signPolicyInfo;
    private final byte[] signPolicyHash;
    private final byte[] encoded;

    /**
     * Dekoduje politykę z kodowania DER.
     *
     * @throws CodingException gdy dane nie są poprawną polityką podpisu
     */
    public SignaturePolicy(byte[] der) throws CodingException {
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(der));
            signPolicyHashAlg = new AlgorithmID(new ObjectID(
                    AlgorithmIdentifier.getInstance(seq.getObjectAt(0)).getAlgorithm().getId()));
            signPolicyInfo = SignPolicyInfo.getInstance(seq.getObjectAt(1));
            signPolicyHash = seq.size() > 2 ? ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets() : null;
            encoded = der.clone();
        } catch (IOException | RuntimeException e) {
            logger.error("Błąd dekodowania polityki podpisu", e);
            throw new CodingException("Niepoprawna polityka podpisu: " + e.getMessage());
        }
    }

    /** Dekoduje politykę z całego strumienia (strumień nie jest zamykany). */
    public SignaturePolicy(InputStream in) throws CodingException, IOException {
        this(in.readAllBytes());
    }

    public AlgorithmID getSignPolicyHashAlg() {
        return signPolicyHashAlg;
    }

    public SignPolicyInfo getSignPolicyInfo() {
        return signPolicyInfo;
    }

    /** Identyfikator polityki (signPolicyIdentifier). */
    public ObjectID getSignPolicyIdentifier() {
        return signPolicyInfo.getSignPolicyIdentifier();
    }

    /** Kodowanie DER całej polityki, z którego ją utworzono. */
    public byte[] getEncoded() {
        return encoded.clone();
    }

    /**
     * Skrót polityki do atrybutu sigPolicyId (sigPolicyHash): skrót kodowania DER struktury
     * SignPolicyInfo podanym algorytmem (nazwa JCA, np. "SHA-256").
     */
    public byte[] calculateSignPolicyHash(String digestAlgorithm) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(digestAlgorithm).digest(signPolicyInfo.getEncoded());
    }

    @Override
    public String toString() {
        return "SignaturePolicy[" + signPolicyInfo.getSignPolicyIdentifier().getID() + "]";
    }
}
