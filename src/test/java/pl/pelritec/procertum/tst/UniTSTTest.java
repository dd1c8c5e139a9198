package pl.pelritec.procertum.tst;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import standin.StandInServices;
import standin.TestPki;

class UniTSTTest {

    @TempDir
    static Path dir;
    static StandInServices services;

    @BeforeAll
    static void start() throws Exception {
        services = StandInServices.start(dir, 0, 0);
        trustTestRoot(true);
    }

    @AfterAll
    static void stop() throws Exception {
        trustTestRoot(false);
        services.stop();
    }

    private static void trustTestRoot(boolean trust) throws Exception {
        UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
        if (trust) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setCertificateEntry("root", services.pki().certificate(TestPki.ROOT));
            csm.addCertificateStore(ks, "UniTSTTest", false);
        } else {
            csm.removeCertificateStore("UniTSTTest");
        }
    }

    private static UniTST tst(String path) {
        UniTST tst = UniTSTFactory.getInstance();
        tst.setTSAURL(services.baseUrl() + path);
        return tst;
    }

    @Test
    void timeStampOfDataVerifiesAgainstTheSameDataOnly() throws Exception {
        byte[] data = "umowa".getBytes(StandardCharsets.UTF_8);
        byte[] token = tst("/tsa").getTimeStamp(new ByteArrayInputStream(data));

        iaik.tsp.TimeStampToken verified = tst("/tsa").verifyTimeStamp(token, data);
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data),
                verified.getTSTInfo().getMessageImprint().getHashedMessage());

        UniTSTException e = assertThrows(UniTSTException.class,
                () -> tst("/tsa").verifyTimeStamp(token, "umowa2".getBytes(StandardCharsets.UTF_8)));
        assertEquals(PKIErrorCode.INVALID_HASH_VALUE, e.getErrorCode());
    }

    @Test
    void tokenOfUntrustedTsaIsRefused() throws Exception {
        byte[] data = "umowa".getBytes(StandardCharsets.UTF_8);
        byte[] token = tst("/tsa").getTimeStamp(new ByteArrayInputStream(data));
        trustTestRoot(false);
        try {
            assertEquals(PKIErrorCode.UNI_TST_TIME_STAMP_SIGNER_CERTIFICATE_IS_NOT_TRUSTED,
                    assertThrows(UniTSTException.class, () -> tst("/tsa").verifyTimeStamp(token, data)).getErrorCode());
        } finally {
            trustTestRoot(true);
        }
    }

    @Test
    void brokenAddressOrHashIsRefused() {
        byte[] sha1 = new byte[20];
        assertEquals(PKIErrorCode.EXTERNAL_EXCEPTION,
                assertThrows(UniTSTException.class, () -> tst("/brak").getTimeStampFromHash(sha1)).getErrorCode());
        UniTST ftp = UniTSTFactory.getInstance();
        ftp.setTSAURL("ftp://127.0.0.1/tsa");
        assertEquals(PKIErrorCode.UNSUPPORTED_PROTOCOL,
                assertThrows(UniTSTException.class, () -> ftp.getTimeStampFromHash(sha1)).getErrorCode());
        assertEquals(PKIErrorCode.INVALID_HASH_VALUE,
                assertThrows(UniTSTException.class, () -> tst("/tsa").getTimeStampFromHash(new byte[21])).getErrorCode());
    }
}
