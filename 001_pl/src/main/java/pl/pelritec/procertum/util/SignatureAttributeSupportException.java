/*
 * Checked PKIException raised when a signature carries an attribute the library cannot handle; all
 * three constructors only forward their cause, error code and parameters to PKIException.
 */
package pl.pelritec.procertum.util;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/** Podpis zawiera nieobsługiwany atrybut. */
public class SignatureAttributeSupportException extends PKIException {

    private static final long serialVersionUID = 1L;

    public SignatureAttributeSupportException(Throwable cause) {
        super(cause);
    }

    public SignatureAttributeSupportException(PKIErrorCode errorCode, String... params) {
        super(errorCode, params);
    }

    public SignatureAttributeSupportException(Throwable cause, PKIErrorCode errorCode, String... params) {
        super(cause, errorCode, params);
    }
}
