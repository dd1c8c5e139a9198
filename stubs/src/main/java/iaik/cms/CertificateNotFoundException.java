// Stands in for iaik.cms.CertificateNotFoundException of the IAIK CMS library (written from the
// project's callers).
package iaik.cms;

/**
 * No certificate of a SignedData matches a signer identifier.
 */
public class CertificateNotFoundException extends CMSException {

    private static final long serialVersionUID = 1L;

    public CertificateNotFoundException() {
    }

    public CertificateNotFoundException(String msg) {
        super(msg);
    }
}
