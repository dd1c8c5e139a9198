// Stands in for iaik.cms.CMSSignatureException of the IAIK CMS library (written from the project's
// callers).
package iaik.cms;

import java.security.SignatureException;

/**
 * A CMS signature could not be computed or verified. Carries the identifier of the signer concerned
 * and the exception that caused it, when known.
 */
public class CMSSignatureException extends SignatureException {

    private static final long serialVersionUID = 1L;

    private final transient CertificateIdentifier signerId;
    private final Exception wrappedException;

    public CMSSignatureException() {
        this(null, null, null);
    }

    public CMSSignatureException(String msg) {
        this(msg, null, null);
    }

    public CMSSignatureException(String msg, CertificateIdentifier signerId, Exception wrappedException) {
        super(msg, wrappedException);
        this.signerId = signerId;
        this.wrappedException = wrappedException;
    }

    /** The identifier of the signer whose signature failed, or null. */
    public Object getSignerID() {
        return signerId;
    }

    /** The exception that caused this one, or null. */
    public Exception getWrappedException() {
        return wrappedException;
    }
}
