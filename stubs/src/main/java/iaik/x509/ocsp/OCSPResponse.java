// Stands in for iaik.x509.ocsp.OCSPResponse of the IAIK X.509 library: an OCSP response, read by
// BouncyCastle (written from the project's callers).
package iaik.x509.ocsp;

import java.io.IOException;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;

import iaik.asn1.CodingException;

/**
 * The response status and, for a successful response, its basic response. getResponseStatus()
 * gives RFC 6960's codes: 0 successful, 1 malformedRequest, 2 internalError, 3 tryLater,
 * 5 sigRequired, 6 unauthorized.
 */
public class OCSPResponse {

    private final byte[] encoding;
    private final int status;
    private final ResponseBytes responseBytes;

    /**
     * @throws UnknownResponseException when the response type is not the basic one
     * @throws CodingException when the encoding is not an OCSPResponse
     */
    public OCSPResponse(byte[] encoding) throws UnknownResponseException, CodingException {
        org.bouncycastle.asn1.ocsp.OCSPResponse asn1;
        org.bouncycastle.asn1.ocsp.ResponseBytes bytes;
        try {
            asn1 = org.bouncycastle.asn1.ocsp.OCSPResponse.getInstance(encoding);
            status = asn1.getResponseStatus().getIntValue();
            bytes = asn1.getResponseBytes();
        } catch (IllegalArgumentException | IllegalStateException | ClassCastException | NullPointerException e) {
            throw new CodingException("Not an OCSPResponse: " + e.getMessage());
        }
        if (bytes == null) {
            responseBytes = null;
        } else if (!OCSPObjectIdentifiers.id_pkix_ocsp_basic.equals(bytes.getResponseType())) {
            throw new UnknownResponseException("Unknown OCSP response type " + bytes.getResponseType().getId());
        } else {
            responseBytes = new ResponseBytes(new BasicOCSPResponse(bytes.getResponse().getOctets()));
        }
        this.encoding = encoding.clone();
    }

    /** A successful response that carries the given basic response. */
    public OCSPResponse(BasicOCSPResponse basic) {
        status = OCSPResponseStatus.SUCCESSFUL;
        responseBytes = new ResponseBytes(basic);
        try {
            encoding = new org.bouncycastle.asn1.ocsp.OCSPResponse(new OCSPResponseStatus(status), new org.bouncycastle.asn1.ocsp.ResponseBytes(
                    OCSPObjectIdentifiers.id_pkix_ocsp_basic, new DEROctetString(basic.getEncoded()))).getEncoded();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getResponseStatus() {
        return status;
    }

    /** The response bytes, or null when the response is not successful. */
    public ResponseBytes getResponseBytes() {
        return responseBytes;
    }

    /** The basic response, or null when the response is not successful. */
    public Response getResponse() {
        return responseBytes == null ? null : responseBytes.getResponse();
    }

    /** The encoding this response was read from. */
    public byte[] getEncoded() {
        return encoding.clone();
    }
}
