// Stands in for com.lowagie.text.exceptions.TSAClientException of the patched iText build the
// project used (no registry serves it): the failure a TSAClient reports, carrying its cause.
package com.lowagie.text.exceptions;

/** A time-stamp authority client could not deliver a token. */
public class TSAClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public TSAClientException(Throwable cause) {
        super(cause);
    }
}
