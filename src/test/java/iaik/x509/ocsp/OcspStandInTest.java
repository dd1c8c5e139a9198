package iaik.x509.ocsp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.security.SignatureException;
import java.util.Date;

import org.bouncycastle.asn1.DERBitString;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;
import standin.StandInServices;
import standin.TestPki;

/** The OCSP classes against the stand-in responder, asked as OcspStatusChecker asks. */
class OcspStandInTest {

    @TempDir
    static Path dir;
    static StandInServices services;

    @BeforeAll
    static void start() throws Exception {
        services = StandInServices.start(dir, 0, 0);
    }

    @AfterAll
    static void stop() {
        services.stop();
    }

    private static X509Certificate cert(String alias) throws Exception {
        return new X509Certificate(services.pki().certificate(alias).getEncoded());
    }

    private static ReqCert reqCert(String alias) throws Exception {
        return new ReqCert(0, new CertID(AlgorithmID.sha1, cert(TestPki.ROOT), cert(alias)));
    }

    private static byte[] post(byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(services.baseUrl() + "/ocsp").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/ocsp-request");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** Asks about alias with a nonce; checks status, signature and nonce of the answer. */
    private static BasicOCSPResponse ask(String alias) throws Exception {
        OCSPRequest request = new OCSPRequest();
        request.setRequestList(new Request[] {new Request(reqCert(alias))});
        byte[] nonce = String.valueOf(System.nanoTime()).getBytes();
        request.setNonce(nonce);
        OCSPResponse response = new OCSPResponse(post(request.getEncoded()));
        assertEquals(0, response.getResponseStatus());
        BasicOCSPResponse basic = (BasicOCSPResponse) response.getResponse();
        assertEquals(cert(TestPki.OCSP), basic.verify());
        assertArrayEquals(request.getNonce(), basic.getNonce());
        return basic;
    }

    @Test
    void signerIsGoodAndRevokedIsRevoked() throws Exception {
        SingleResponse good = ask(TestPki.SIGNER).getSingleResponse(reqCert(TestPki.SIGNER));
        assertEquals(0, good.getCertStatus().getCertStatus());
        assertNull(good.getCertStatus().getRevokedInfo());
        assertTrue(good.getNextUpdate().after(good.getThisUpdate()));

        BasicOCSPResponse basic = ask(TestPki.REVOKED);
        assertNull(basic.getSingleResponse(reqCert(TestPki.SIGNER)));
        // found by certificate and issuer too, as on the given-data path
        SingleResponse revoked = basic.getSingleResponse(cert(TestPki.REVOKED), cert(TestPki.ROOT), null);
        assertEquals(1, revoked.getCertStatus().getCertStatus());
        assertTrue(!revoked.getCertStatus().getRevokedInfo().getRevocationTime().after(new Date()));
    }

    @Test
    void alteredSignatureDoesNotVerify() throws Exception {
        OCSPRequest request = new OCSPRequest();
        request.setRequestList(new Request[] {new Request(reqCert(TestPki.SIGNER))});
        byte[] whole = post(request.getEncoded());
        // a stored whole OCSPResponse is read as its basic response
        assertEquals(cert(TestPki.OCSP), new BasicOCSPResponse(whole).verify());
        org.bouncycastle.asn1.ocsp.BasicOCSPResponse asn1 = org.bouncycastle.asn1.ocsp.BasicOCSPResponse.getInstance(
                org.bouncycastle.asn1.ocsp.OCSPResponse.getInstance(whole).getResponseBytes().getResponse().getOctets());
        byte[] sig = asn1.getSignature().getOctets();
        sig[sig.length / 2] ^= 1;
        BasicOCSPResponse altered = new BasicOCSPResponse(new org.bouncycastle.asn1.ocsp.BasicOCSPResponse(
                asn1.getTbsResponseData(), asn1.getSignatureAlgorithm(), new DERBitString(sig), asn1.getCerts()).getEncoded());
        assertNull(altered.getNonce());
        assertThrows(SignatureException.class, altered::verify);
    }
}
