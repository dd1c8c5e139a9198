// Stands in for iaik.cms.InvalidContentHashException of the IAIK CMS library (written from the
// project's callers).
package iaik.cms;

/**
 * The messageDigest signed attribute does not match the digest of the content.
 */
public class InvalidContentHashException extends CMSSignatureException {

    private static final long serialVersionUID = 1L;

    public InvalidContentHashException() {
    }

    public InvalidContentHashException(String msg) {
        super(msg);
    }

    public InvalidContentHashException(String msg, CertificateIdentifier signerId) {
        super(msg, signerId, null);
    }
}
