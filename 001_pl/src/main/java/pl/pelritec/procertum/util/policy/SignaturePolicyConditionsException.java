/*
 * Signals that a signature does not meet its policy's conditions. Each constructor passes its
 * arguments unchanged to PKIException: a cause, an error code with string parameters, or both.
 */
package pl.pelritec.procertum.util.policy;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/** Podpis nie spełnia warunków polityki podpisu. */
public class SignaturePolicyConditionsException extends PKIException {

    private static final long serialVersionUID = 1L;

    public SignaturePolicyConditionsException(Throwable cause) {
        super(cause);
    }

    public SignaturePolicyConditionsException(PKIErrorCode errorCode, String... params) {
        super(errorCode, params);
    }

    public SignaturePolicyConditionsException(Throwable cause, PKIErrorCode errorCode, String... params) {
        super(cause, errorCode, params);
    }
}
