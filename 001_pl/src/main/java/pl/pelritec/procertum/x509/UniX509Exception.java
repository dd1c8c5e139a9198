/*
 * Certificate check failure, thrown by the path verifier for expired, not yet valid or
 * PKIX-invalid certificates. Its constructors forward their arguments to PKIException.
 */
package pl.pelritec.procertum.x509;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/** Błąd weryfikacji certyfikatu X.509. */
public class UniX509Exception extends PKIException {

    private static final long serialVersionUID = 1L;

    public UniX509Exception(Throwable cause) {
        super(cause);
    }

    public UniX509Exception(PKIErrorCode errorCode, String... params) {
        super(errorCode, params);
    }

    public UniX509Exception(Throwable cause, PKIErrorCode errorCode, String... params) {
        super(cause, errorCode, params);
    }
}
