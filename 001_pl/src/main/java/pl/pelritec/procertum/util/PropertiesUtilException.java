/*
 * Checked PKIException signalling a failure to read the library's settings; each constructor hands
 * its cause, error code and message parameters unchanged to the superclass.
 */
package pl.pelritec.procertum.util;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/** Błąd odczytu ustawień biblioteki. */
public class PropertiesUtilException extends PKIException {

    private static final long serialVersionUID = 1L;

    public PropertiesUtilException(Throwable cause) {
        super(cause);
    }

    public PropertiesUtilException(PKIErrorCode errorCode, String... params) {
        super(errorCode, params);
    }

    public PropertiesUtilException(Throwable cause, PKIErrorCode errorCode, String... params) {
        super(cause, errorCode, params);
    }
}
