// Stands in for iaik.cms.InvalidSignatureValueException of the IAIK CMS library (written from the
// project's callers).
package iaik.cms;

/**
 * The signature value does not match the signed data and the signer's public key.
 */
public class InvalidSignatureValueException extends CMSSignatureException {

    private static final long serialVersionUID = 1L;

    public InvalidSignatureValueException() {
    }

    public InvalidSignatureValueException(String msg) {
        super(msg);
    }

    public InvalidSignatureValueException(String msg, CertificateIdentifier signerId) {
        super(msg, signerId, null);
    }
}
