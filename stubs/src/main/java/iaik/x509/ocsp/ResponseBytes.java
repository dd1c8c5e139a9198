// Stands in for iaik.x509.ocsp.ResponseBytes of the IAIK X.509 library (written from the project's
// callers).
package iaik.x509.ocsp;

/**
 * The typed response of a successful OCSP response.
 */
public class ResponseBytes {

    private final Response response;

    ResponseBytes(Response response) {
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }
}
