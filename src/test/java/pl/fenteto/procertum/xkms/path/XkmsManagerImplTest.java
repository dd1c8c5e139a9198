/*
 * Starts a loopback HTTP server whose /xkms context answers every request with one fixed SOAP
 * ValidateResult carrying the signer and root certificates, then asks XkmsManagerImpl for the
 * signer's path at that address. The test checks that only the root comes back, that the result is
 * marked qualified, that the shared certificate store manager now builds the signer's path up to
 * that root, and that a second request given the earlier result returns null. The finally block
 * stops the server and resets the shared state so it does not leak into other tests.
 */
package pl.fenteto.procertum.xkms.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import standin.TestPki;

/** An unknown CA comes from an XKMS answer (served by the test) into the shared store. */
class XkmsManagerImplTest {

    @TempDir
    Path dir;

    @Test
    void missingCaComesFromXkms() throws Exception {
        TestPki pki = TestPki.openOrCreate(dir, "http://127.0.0.1:1");
        X509Certificate signer = pki.certificate(TestPki.SIGNER);
        X509Certificate root = pki.certificate(TestPki.ROOT);
        String x = "http://www.w3.org/2002/03/xkms#";
        // The answer is built once before the server starts; its byte length is what
        // sendResponseHeaders announces, so the two must match. The namespace string x prefixes
        // the ResultMajor and StatusValue URIs as well as the element namespace.
        byte[] answer = ("<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>"
                + "<ValidateResult xmlns=\"" + x + "\" ResultMajor=\"" + x + "Success\"><KeyBinding>"
                + "<ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:X509Data><ds:X509Certificate>"
                + Base64.getEncoder().encodeToString(signer.getEncoded()) + "</ds:X509Certificate><ds:X509Certificate>"
                + Base64.getEncoder().encodeToString(root.getEncoded()) + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo>"
                + "<Status StatusValue=\"" + x + "Valid\"/></KeyBinding></ValidateResult></soap:Body></soap:Envelope>")
                .getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back from the server's address
        // when the URL is built.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/xkms", ex -> {
            // The request is read to its end and otherwise ignored, so every call gets the same
            // answer.
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(200, answer.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(answer);
            }
        });
        http.start();
        // Taken before the try so the finally block can reset it whatever the assertions do.
        UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/xkms";
            KeyStoreTransferObject result = new XkmsManagerImpl().getCertificationPath(signer, url);
            // The returned list holds the root alone, not the signer certificate that the answer
            // also carries.
            assertEquals(List.of(root), result.getX509CertificateList());
            assertTrue(result.isQualified());
            assertEquals(root, csm.getCertificationPath(signer).getRootCertificate());
            // the path now exists locally, so the service is not asked again
            assertNull(new XkmsManagerImpl().getCertificationPath(signer, url, List.of(result)));
        } finally {
            http.stop(0);
            // Cleared so the property does not carry over to later tests in the same JVM.
            System.clearProperty("pl.pelritec.procertum.certificatestoremanager.enableAdditionalKeyStores");
            // Resets the shared manager, which would otherwise keep the root learned here for
            // every later test.
            csm.reset();
        }
    }
}
