// Stands in for iaik.x509.ocsp.Request of the IAIK X.509 library: one entry of an OCSP request
// (written from the project's callers).
package iaik.x509.ocsp;

/**
 * One certificate whose status is asked for.
 */
public class Request {

    private final ReqCert reqCert;

    public Request(ReqCert reqCert) {
        this.reqCert = reqCert;
    }

    public ReqCert getReqCert() {
        return reqCert;
    }

    @Override
    public String toString() {
        return "Request(" + reqCert + ")";
    }
}
