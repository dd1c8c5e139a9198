/*
 * Checked exception of the XAdES code; its three constructors pass a cause, an error code with
 * message parameters, or both straight to PKIException unchanged.
 */
package pl.pelritec.procertum.xades;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/** Błąd silnika podpisu XAdES. */
public class UniXAdESException extends PKIException {

    private static final long serialVersionUID = 1L;

    public UniXAdESException(Throwable cause) {
        super(cause);
    }

    public UniXAdESException(PKIErrorCode errorCode, String... params) {
        super(errorCode, params);
    }

    public UniXAdESException(Throwable cause, PKIErrorCode errorCode, String... params) {
        super(cause, errorCode, params);
    }
}
