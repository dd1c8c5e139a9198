// Stands in for iaik.cms.CMSException of the IAIK CMS library (written from the project's callers).
package iaik.cms;

/**
 * A CMS structure could not be built, parsed or processed.
 */
public class CMSException extends Exception {

    private static final long serialVersionUID = 1L;

    public CMSException() {
    }

    public CMSException(String msg) {
        super(msg);
    }
}
