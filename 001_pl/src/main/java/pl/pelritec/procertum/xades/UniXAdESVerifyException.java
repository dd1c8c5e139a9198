/*
 * Signals a failed XAdES signature verification; each constructor passes its cause, error code and
 * message parameters unchanged to the UniXAdESException constructor of the same shape.
 */
package pl.pelritec.procertum.xades;

import pl.pelritec.procertum.exception.PKIErrorCode;

/** Błąd weryfikacji podpisu XAdES. */
public class UniXAdESVerifyException extends UniXAdESException {

    private static final long serialVersionUID = 1L;

    public UniXAdESVerifyException(Throwable cause) {
        super(cause);
    }

    public UniXAdESVerifyException(PKIErrorCode errorCode, String... params) {
        super(errorCode, params);
    }

    public UniXAdESVerifyException(Throwable cause, PKIErrorCode errorCode, String... params) {
        super(cause, errorCode, params);
    }
}
