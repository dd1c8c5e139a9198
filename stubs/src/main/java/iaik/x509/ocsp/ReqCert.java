// Stands in for iaik.x509.ocsp.ReqCert of the IAIK X.509 library: the certificate a request asks
// about (written from the project's callers).
package iaik.x509.ocsp;

/**
 * Names a certificate in an OCSP request. Only type 0, a {@link CertID}, is supported, the only form
 * RFC 6960 defines.
 */
public class ReqCert {

    private final CertID certID;

    /** type 0 with a CertID as id. */
    public ReqCert(int type, Object id) {
        if (type != 0 || !(id instanceof CertID)) {
            throw new IllegalArgumentException("Only the certID form (type 0 with a CertID) is supported");
        }
        this.certID = (CertID) id;
    }

    CertID getCertID() {
        return certID;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ReqCert && certID.equals(((ReqCert) o).certID);
    }

    @Override
    public int hashCode() {
        return certID.hashCode();
    }

    @Override
    public String toString() {
        return certID.toString();
    }
}
