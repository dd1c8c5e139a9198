/*
 * Exception type for failures while checking certificate status over OCSP, extending PKIException;
 * its three constructors pass a cause, an error code with message parameters, or both unchanged to
 * the superclass.
 */
package pl.pelritec.procertum.ocsp;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/** Błąd sprawdzania statusu certyfikatu przez OCSP. */
public class UniOCSPException extends PKIException {

    private static final long serialVersionUID = 1L;

    public UniOCSPException(Throwable cause) {
        super(cause);
    }

    public UniOCSPException(PKIErrorCode errorCode, String... params) {
        super(errorCode, params);
    }

    public UniOCSPException(Throwable cause, PKIErrorCode errorCode, String... params) {
        super(cause, errorCode, params);
    }
}
