/*
 * Checked error type for the certificate store manager. Each constructor only forwards a cause, an
 * error code with message parameters, or both, to the matching PKIException constructor, so the
 * message and code handling come from that base class.
 */
package pl.pelritec.procertum.certificatestoremanager;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/** Błąd magazynu certyfikatów. */
public class UniCertificateStoreManagerException extends PKIException {

    private static final long serialVersionUID = 1L;

    public UniCertificateStoreManagerException(Throwable cause) {
        super(cause);
    }

    public UniCertificateStoreManagerException(PKIErrorCode errorCode, String... params) {
        super(errorCode, params);
    }

    public UniCertificateStoreManagerException(Throwable cause, PKIErrorCode errorCode, String... params) {
        super(cause, errorCode, params);
    }
}
