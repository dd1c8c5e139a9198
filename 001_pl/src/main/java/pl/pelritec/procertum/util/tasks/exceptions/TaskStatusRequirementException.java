/*
 * Thrown when a verification task does not have a required status, as SigVerCheckList.require
 * does. The constructors forward a cause, an error code with parameters, or both to PKIException.
 */
package pl.pelritec.procertum.util.tasks.exceptions;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/** Wymagane zadanie weryfikacji nie ma wymaganego statusu. */
public class TaskStatusRequirementException extends PKIException {

    private static final long serialVersionUID = 1L;

    public TaskStatusRequirementException(Throwable cause) {
        super(cause);
    }

    public TaskStatusRequirementException(PKIErrorCode errorCode, String... params) {
        super(errorCode, params);
    }

    public TaskStatusRequirementException(Throwable cause, PKIErrorCode errorCode, String... params) {
        super(cause, errorCode, params);
    }
}
