package standin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import javax.xml.bind.JAXBContext;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import pl.pelritec.jaxb.Questions;

class StandInServicesTest {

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

    private static byte[] post(String path, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(services.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    void timeStampTokenVerifiesWithTsaCertificateFromRoot() throws Exception {
        TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
        gen.setCertReq(true);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("dane".getBytes());
        TimeStampRequest req = gen.generate(TSPAlgorithms.SHA256, digest, BigInteger.valueOf(System.nanoTime()));
        TimeStampResponse resp = new TimeStampResponse(post("/tsa", req.getEncoded()));
        resp.validate(req);
        X509Certificate tsa = services.pki().certificate(TestPki.TSA);
        tsa.verify(services.pki().certificate(TestPki.ROOT).getPublicKey());
        resp.getTimeStampToken().validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsa));
        assertArrayEquals(digest, resp.getTimeStampToken().getTimeStampInfo().getMessageImprintDigest());
    }

    private static SingleResp ocsp(String alias) throws Exception {
        X509CertificateHolder root = new JcaX509CertificateHolder(services.pki().certificate(TestPki.ROOT));
        // SHA-1 CertID, as OcspStatusChecker asks
        CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
                root, services.pki().certificate(alias).getSerialNumber());
        OCSPResp resp = new OCSPResp(post("/ocsp", new OCSPReqBuilder().addRequest(id).build().getEncoded()));
        assertEquals(OCSPResp.SUCCESSFUL, resp.getStatus());
        BasicOCSPResp basic = (BasicOCSPResp) resp.getResponseObject();
        X509CertificateHolder responder = basic.getCerts()[0];
        assertTrue(responder.isSignatureValid(new JcaContentVerifierProviderBuilder().build(root)));
        assertTrue(basic.isSignatureValid(new JcaContentVerifierProviderBuilder().build(responder)));
        assertTrue(basic.getResponses()[0].getCertID().equals(id));
        return basic.getResponses()[0];
    }

    @Test
    void ocspAnswersGoodForSignerAndRevokedForRevoked() throws Exception {
        assertNull(ocsp(TestPki.SIGNER).getCertStatus());
        assertInstanceOf(RevokedStatus.class, ocsp(TestPki.REVOKED).getCertStatus());
    }

    @Test
    void ldapSearchByMailFindsSignerCertificate() throws Exception {
        try (LDAPConnection c = new LDAPConnection("127.0.0.1", services.ldapPort())) {
            SearchResultEntry e = c.searchForEntry(StandInServices.BASE_DN, SearchScope.SUB,
                    "(mail=jan.testowy@test.local)", "userCertificate;binary");
            assertArrayEquals(services.pki().certificate(TestPki.SIGNER).getEncoded(),
                    e.getAttributeValueBytes("userCertificate;binary"));
        }
    }

    @Test
    void helpXmlReadsAsProjectQuestions() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(services.baseUrl() + "/help.xml").openConnection();
        Questions q = (Questions) JAXBContext.newInstance(Questions.class).createUnmarshaller().unmarshal(c.getInputStream());
        assertFalse(q.getQuestion().isEmpty());
    }

    @Test
    void secondStartReadsTheSamePki() throws Exception {
        StandInServices again = StandInServices.start(dir, 0, 0);
        try {
            assertEquals(services.pki().certificate(TestPki.SIGNER), again.pki().certificate(TestPki.SIGNER));
        } finally {
            again.stop();
        }
    }
}
