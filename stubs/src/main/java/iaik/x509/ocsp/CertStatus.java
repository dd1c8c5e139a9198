// Stands in for iaik.x509.ocsp.CertStatus of the IAIK X.509 library: the status of a single
// response, over BouncyCastle's CertificateStatus (written from the project's callers).
package iaik.x509.ocsp;

import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;

/**
 * The certificate status of a single response: 0 good, 1 revoked, 2 unknown (the CHOICE tags of
 * RFC 6960's CertStatus).
 */
public class CertStatus {

    private final CertificateStatus status;

    /** status is BouncyCastle's: null means good. */
    CertStatus(CertificateStatus status) {
        this.status = status;
    }

    public int getCertStatus() {
        if (status == CertificateStatus.GOOD) {
            return 0;
        }
        return status instanceof RevokedStatus ? 1 : 2;
    }

    /** The revocation details, or null when the status is not revoked. */
    public RevokedInfo getRevokedInfo() {
        return status instanceof RevokedStatus ? new RevokedInfo((RevokedStatus) status) : null;
    }
}
