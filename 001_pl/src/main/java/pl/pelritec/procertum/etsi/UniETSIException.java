/*
 * Signals a failure of the CAdES engine, carrying either a cause, an error code with message
 * parameters, or both, through the PKIException constructors.
 */
package pl.pelritec.procertum.etsi;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/** Błąd silnika podpisu CAdES (ETSI). */
public class UniETSIException extends PKIException {

    private static final long serialVersionUID = 1L;

    public UniETSIException(Throwable cause) {
        super(cause);
    }

    public UniETSIException(PKIErrorCode errorCode, String... params) {
        super(errorCode, params);
    }

    public UniETSIException(Throwable cause, PKIErrorCode errorCode, String... params) {
        super(cause, errorCode, params);
    }
}
