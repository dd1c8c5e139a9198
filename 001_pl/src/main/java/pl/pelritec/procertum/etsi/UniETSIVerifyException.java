/*
 * Marks CAdES verification failures as a distinct subtype of UniETSIException; each constructor
 * passes its cause, error code and message parameters unchanged to the matching superclass
 * constructor.
 */
package pl.pelritec.procertum.etsi;

import pl.pelritec.procertum.exception.PKIErrorCode;

/** Błąd weryfikacji podpisu CAdES (ETSI). */
public class UniETSIVerifyException extends UniETSIException {

    private static final long serialVersionUID = 1L;

    public UniETSIVerifyException(Throwable cause) {
        super(cause);
    }

    public UniETSIVerifyException(PKIErrorCode errorCode, String... params) {
        super(errorCode, params);
    }

    public UniETSIVerifyException(Throwable cause, PKIErrorCode errorCode, String... params) {
        super(cause, errorCode, params);
    }
}
