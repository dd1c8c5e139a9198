// Stands in for iaik.x509.ocsp.OCSPRequest of the IAIK X.509 library: an unsigned OCSP request,
// encoded by BouncyCastle's OCSPReqBuilder (written from the project's callers).
package iaik.x509.ocsp;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;

/**
 * A list of certificates to ask about; the request carries no nonce.
 */
public class OCSPRequest {

    private Request[] requests = new Request[0];

    public OCSPRequest() {
    }

    public void setRequestList(Request[] requests) {
        this.requests = requests.clone();
    }

    public Request[] getRequestList() {
        return requests.clone();
    }

    /** Null: the request carries no nonce. */
    public byte[] getNonce() {
        return null;
    }

    /** The DER encoding of the request, ready to be sent as application/ocsp-request. */
    public byte[] getEncoded() throws OCSPException {
        OCSPReqBuilder builder = new OCSPReqBuilder();
        for (Request r : requests) {
            builder.addRequest(r.getReqCert().getCertID().toCertificateID());
        }
        try {
            return builder.build().getEncoded();
        } catch (IOException | org.bouncycastle.cert.ocsp.OCSPException e) {
            throw (OCSPException) new OCSPException("Cannot encode OCSP request: " + e.getMessage()).initCause(e);
        }
    }

    /**
     * The nonce octets in a nonce extension value: the contents of the OCTET STRING, or the value
     * itself where a responder put the octets in unwrapped.
     */
    static byte[] nonceOctets(byte[] extensionValue) {
        try {
            ASN1Primitive p = ASN1Primitive.fromByteArray(extensionValue);
            if (p instanceof ASN1OctetString) {
                return ((ASN1OctetString) p).getOctets();
            }
        } catch (IOException | RuntimeException e) {
            // not DER: the raw octets
        }
        return extensionValue.clone();
    }
}
