package pl.pelritec.commons.lang.exception;

import iaik.asn1.CodingException;

/** Błąd kodowania ASN.1 z przyczyną (CodingException ma tylko konstruktory z komunikatem). */
public class CodingExceptionWithCause extends CodingException {

    private static final long serialVersionUID = 1L;

    public CodingExceptionWithCause(String message, Exception cause) {
        super(message);
        initCause(cause);
    }
}
