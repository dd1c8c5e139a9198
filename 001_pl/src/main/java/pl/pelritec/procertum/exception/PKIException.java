package pl.pelritec.procertum.exception;

/**
 * Wyjątek bazowy biblioteki. Niesie kod błędu {@link PKIErrorCode} i jego parametry;
 * {@link #getMessage()} zwraca komunikat kodu z podstawionymi parametrami.
 */
public class PKIException extends Exception {

    private static final long serialVersionUID = 1L;

    private final PKIErrorCode errorCode;
    private final String[] errorCodeParams;

    /**
     * Opakowuje wyjątek. Kod i parametry wyjątku biblioteki są przejmowane,
     * każdy inny wyjątek daje kod {@link PKIErrorCode#EXTERNAL_EXCEPTION}.
     */
    public PKIException(Throwable cause) {
        super(cause);
        if (cause instanceof PKIException) {
            this.errorCode = ((PKIException) cause).getErrorCode();
            this.errorCodeParams = ((PKIException) cause).getErrorCodeParams();
        } else {
            this.errorCode = PKIErrorCode.EXTERNAL_EXCEPTION;
            this.errorCodeParams = new String[] { cause == null ? null : cause.getClass().getName() };
        }
    }

    public PKIException(PKIErrorCode errorCode, String... params) {
        this(null, errorCode, params);
    }

    public PKIException(Throwable cause, PKIErrorCode errorCode, String... params) {
        super(cause);
        this.errorCode = errorCode;
        this.errorCodeParams = params == null ? new String[0] : params.clone();
    }

    public PKIErrorCode getErrorCode() {
        return errorCode;
    }

    public String[] getErrorCodeParams() {
        return errorCodeParams.clone();
    }

    @Override
    public String getMessage() {
        return errorCode == null ? super.getMessage() : errorCode.getMessage(errorCodeParams);
    }
}
