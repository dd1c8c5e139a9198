// Stands in for iaik.cms.attributes.CounterSignature of the IAIK CMS library: the value of a
// countersignature attribute (written from the project's callers).
package iaik.cms.attributes;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.InvalidContentHashException;
import iaik.cms.InvalidSignatureValueException;
import iaik.cms.SignerInfo;

/**
 * A SignerInfo whose content is the signature value of another signer (RFC 5652, 11.4).
 */
public class CounterSignature extends SignerInfo {

    public CounterSignature(CertificateIdentifier signerId, AlgorithmID digestAlgorithm, PrivateKey privateKey) {
        super(signerId, digestAlgorithm, privateKey);
    }

    /** Decodes the SignerInfo of a countersignature attribute value. */
    public CounterSignature(ASN1Object obj) throws CodingException {
        super(obj);
    }

    /** Whether this counter-signature is a valid signature of the parent's signature value. */
    public boolean verify(PublicKey key, SignerInfo parent) throws CMSSignatureException {
        return verifyOver(key, parent);
    }

    public boolean verify(PublicKey key, CounterSignature parent) throws CMSSignatureException {
        return verifyOver(key, parent);
    }

    private boolean verifyOver(PublicKey key, SignerInfo parent) throws CMSSignatureException {
        try {
            verifyDigest(key, digest(getDigestAlgorithm(), parent.getSignatureValue()));
            return true;
        } catch (InvalidSignatureValueException | InvalidContentHashException e) {
            return false;
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new CMSSignatureException(e.getMessage(), getSignerIdentifier(), e);
        }
    }
}
