/*
 * Signals a failure to determine the status of an X.509 certificate. Each constructor passes its
 * cause, error code and string parameters unchanged to UniX509Exception.
 */
package pl.pelritec.procertum.x509;

import pl.pelritec.procertum.exception.PKIErrorCode;

/** Błąd ustalania statusu certyfikatu X.509. */
public class UniX509StatusException extends UniX509Exception {

    private static final long serialVersionUID = 1L;

    public UniX509StatusException(Throwable cause) {
        super(cause);
    }

    public UniX509StatusException(PKIErrorCode errorCode, String... params) {
        super(errorCode, params);
    }

    public UniX509StatusException(Throwable cause, PKIErrorCode errorCode, String... params) {
        super(cause, errorCode, params);
    }
}
