/*
 * Exception type for PDF signing engine failures, extending PKIException; each constructor hands
 * its cause, error code and message parameters unchanged to the matching superclass constructor.
 */
package pl.pelritec.procertum.pdf;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/** Błąd silnika podpisu PDF. */
public class UniPDFException extends PKIException {

    private static final long serialVersionUID = 1L;

    public UniPDFException(Throwable cause) {
        super(cause);
    }

    public UniPDFException(PKIErrorCode errorCode, String... params) {
        super(errorCode, params);
    }

    public UniPDFException(Throwable cause, PKIErrorCode errorCode, String... params) {
        super(cause, errorCode, params);
    }
}
