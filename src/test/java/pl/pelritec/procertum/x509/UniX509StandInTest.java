package pl.pelritec.procertum.x509;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.nio.file.Path;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.tsl.UniTSL;
import standin.StandInServices;
import standin.TestPki;

/** Path building and revocation checking against the stand-in PKI, trusted through its TSL. */
class UniX509StandInTest {

    @TempDir
    static Path dir;
    static StandInServices services;

    @BeforeAll
    static void start() throws Exception {
        services = StandInServices.start(dir, 0, 0);
        UniTSL.registerQualified(new URL(services.baseUrl() + "/tsl.xml"));
    }

    @AfterAll
    static void stop() throws Exception {
        UniCertificateStoreManagerFactory.getInstance().removeCertificateStore("QCA-TSL");
        services.stop();
    }

    private static X509Certificate cert(String alias) {
        return services.pki().certificate(alias);
    }

    @Test
    void pathEndsAtTheRootFromTheTrustedList() throws Exception {
        CertificationPath path = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(cert(TestPki.SIGNER));
        assertEquals(2, path.size());
        assertEquals(cert(TestPki.SIGNER), path.getTargetCertificate());
        assertEquals(cert(TestPki.ROOT), path.getRootCertificate());
        assertTrue(path.isComplete());
    }

    @Test
    void noPathWithoutTrustedRoot() throws Exception {
        UniCertificateStoreManagerFactory.getInstance().removeCertificateStore("QCA-TSL");
        try {
            UniCertificateStoreManagerException e = assertThrows(UniCertificateStoreManagerException.class,
                    () -> UniCertificateStoreManagerFactory.getInstance().getCertificationPath(cert(TestPki.SIGNER)));
            assertEquals(PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_NOT_FOUND, e.getErrorCode());
        } finally {
            UniTSL.registerQualified(new URL(services.baseUrl() + "/tsl.xml"));
        }
    }

    @Test
    void ocspGoodAndRevoked() throws Exception {
        UniX509 x509 = UniX509Factory.getInstance();
        x509.verifyCertificationPath(cert(TestPki.SIGNER), EnuRevReq.ocspCheck, EnuRevReq.noCheck, null, null);
        UniX509StatusException e = assertThrows(UniX509StatusException.class, () -> x509.verifyCertificationPath(
                cert(TestPki.REVOKED), EnuRevReq.ocspCheck, EnuRevReq.noCheck, null, null));
        assertEquals(PKIErrorCode.UNI_X509_CERTIFICATE_REVOKED, e.getErrorCode());
    }

    @Test
    void crlGoodAndRevoked() throws Exception {
        UniX509 x509 = UniX509Factory.getInstance();
        x509.verifyCertificationPath(cert(TestPki.SIGNER), EnuRevReq.clrCheck, EnuRevReq.clrCheck, null, null);
        UniX509StatusException e = assertThrows(UniX509StatusException.class, () -> x509.verifyCertificationPath(
                cert(TestPki.REVOKED), EnuRevReq.clrCheck, EnuRevReq.clrCheck, null, null));
        assertEquals(PKIErrorCode.UNI_X509_CERTIFICATE_REVOKED, e.getErrorCode());
    }
}
