// Stands in for iaik.x509.ocsp.RevokedInfo of the IAIK X.509 library: the revocation details of a
// single response, over BouncyCastle's RevokedStatus (written from the project's callers).
package iaik.x509.ocsp;

import java.util.Date;

import org.bouncycastle.cert.ocsp.RevokedStatus;

/**
 * When (and why) a certificate was revoked.
 */
public class RevokedInfo {

    private final RevokedStatus status;

    RevokedInfo(RevokedStatus status) {
        this.status = status;
    }

    public Date getRevocationTime() {
        return status.getRevocationTime();
    }
}
