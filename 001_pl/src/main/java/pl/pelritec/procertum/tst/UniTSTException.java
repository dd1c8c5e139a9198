/*
 * A checked time-stamp error that extends PKIException. The constructors wrap a cause, carry an
 * error code with message parameters, or do both, and each passes its arguments straight to the
 * superclass.
 */
package pl.pelritec.procertum.tst;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/** Błąd obsługi znacznika czasu. */
public class UniTSTException extends PKIException {

    /**
     * Fixed version number so that serialized instances stay compatible while the class shape is
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    public UniTSTException(Throwable cause) {
        super(cause);
    }

    public UniTSTException(PKIErrorCode errorCode, String... params) {
        super(errorCode, params);
    }

    public UniTSTException(Throwable cause, PKIErrorCode errorCode, String... params) {
        super(cause, errorCode, params);
    }
}
