// Stands in for iaik.cms.CMSParsingException of the IAIK CMS library (written from the project's callers).
package iaik.cms;

/**
 * The input is well-formed ASN.1 but not the CMS structure that was expected.
 */
public class CMSParsingException extends CMSException {

    private static final long serialVersionUID = 1L;

    public CMSParsingException() {
    }

    public CMSParsingException(String msg) {
        super(msg);
    }
}
