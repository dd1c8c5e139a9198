// Stands in for iaik.x509.ocsp.SingleResponse of the IAIK X.509 library: one certificate's entry in
// a basic OCSP response, over BouncyCastle's SingleResp (written from the project's callers).
package iaik.x509.ocsp;

import java.util.Date;

import org.bouncycastle.cert.ocsp.SingleResp;

/**
 * The status of one certificate with the times it was given for.
 */
public class SingleResponse {

    private final SingleResp resp;

    SingleResponse(SingleResp resp) {
        this.resp = resp;
    }

    public CertStatus getCertStatus() {
        return new CertStatus(resp.getCertStatus());
    }

    public Date getThisUpdate() {
        return resp.getThisUpdate();
    }

    /** null when the responder gave none. */
    public Date getNextUpdate() {
        return resp.getNextUpdate();
    }
}
