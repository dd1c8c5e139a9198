/*
 * Checked error type for CRL handling that adds nothing to PKIException: its constructors forward
 * a cause, an error code with parameters, or both, to the base class.
 */
package pl.pelritec.procertum.crl;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/** Błąd obsługi listy CRL. */
public class UniCRLException extends PKIException {

    private static final long serialVersionUID = 1L;

    public UniCRLException(Throwable cause) {
        super(cause);
    }

    public UniCRLException(PKIErrorCode errorCode, String... params) {
        super(errorCode, params);
    }

    public UniCRLException(Throwable cause, PKIErrorCode errorCode, String... params) {
        super(cause, errorCode, params);
    }
}
