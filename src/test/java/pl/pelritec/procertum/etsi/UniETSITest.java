package pl.pelritec.procertum.etsi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import iaik.asn1.ObjectID;
import iaik.cms.SignerInfo;

import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.tsl.UniTSL;
import standin.StandInServices;
import standin.TestPki;

/** CAdES through UniETSIFactory with the stand-in PKI (software RSA key), its TSA, OCSP and CRL. */
class UniETSITest {

    private static final byte[] DATA = "Umowa o dzieło".getBytes(StandardCharsets.UTF_8);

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

    private static X509Certificate cert() {
        return services.pki().certificate(TestPki.SIGNER);
    }

    private static PrivateKey key() {
        return services.pki().key(TestPki.SIGNER);
    }

    private static UniETSI etsi(String policy) throws Exception {
        UniETSI etsi = UniETSIFactory.getInstance();
        SignProperties props = new SignProperties();
        props.setProperty("content.filename", "umowa.txt");
        props.setProperty("pl.pelritec.procertum.tst.tsaServerAddress", services.baseUrl() + "/tsa");
        etsi.setSignProperties(props);
        VerifyProperties verifyProps = new VerifyProperties();
        verifyProps.putAll(props);
        etsi.setVerifyProperties(verifyProps);
        try (InputStream in = UniETSITest.class.getClassLoader().getResourceAsStream(policy)) {
            etsi.setSignaturePolicy(in);
        }
        return etsi;
    }

    private static byte[] sign(UniETSI etsi, SignatureType type) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        etsi.sign(new ByteArrayInputStream(DATA), cert(), key(), type, out);
        return out.toByteArray();
    }

    @Test
    void attachedSignatureCarriesContentAndVerifies() throws Exception {
        UniETSI etsi = etsi("policy/cades.spol");
        byte[] sig = sign(etsi, SignatureType.IMPLICIT);

        assertEquals(SignatureType.IMPLICIT, etsi.getSignatureType(new ByteArrayInputStream(sig)));
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        etsi.getContent(new ByteArrayInputStream(sig), content);
        assertArrayEquals(DATA, content.toByteArray());

        List<SignatureInfo> infos = etsi.getSignatures(new ByteArrayInputStream(sig));
        assertEquals(1, infos.size());
        assertEquals("0", infos.get(0).getId());
        assertEquals(cert(), infos.get(0).getCertificate());
        assertEquals("umowa.txt", infos.get(0).getContentFileName());
        assertEquals("SHA256withRSA", infos.get(0).getSignatureAlgorithm());

        ByteArrayOutputStream verified = new ByteArrayOutputStream();
        etsi.verify(new ByteArrayInputStream(sig), null, ValidationDataFormat.ES, verified);
        content.reset();
        etsi.getContent(new ByteArrayInputStream(verified.toByteArray()), content);
        assertArrayEquals(DATA, content.toByteArray());
    }

    @Test
    void detachedSignatureFailsOnTamperedContent() throws Exception {
        UniETSI etsi = etsi("policy/cades.spol");
        byte[] sig = sign(etsi, SignatureType.EXPLICIT);
        assertEquals(SignatureType.EXPLICIT, etsi.getSignatureType(new ByteArrayInputStream(sig)));

        etsi.validate(new ByteArrayInputStream(sig), new ByteArrayInputStream(DATA));
        byte[] tampered = DATA.clone();
        tampered[0] ^= 1;
        UniETSIVerifyException e = assertThrows(UniETSIVerifyException.class,
                () -> etsi.validate(new ByteArrayInputStream(sig), new ByteArrayInputStream(tampered)));
        assertEquals(PKIErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR, e.getErrorCode());
        assertThrows(UniETSIException.class, () -> etsi.getSignatures(new ByteArrayInputStream(DATA)));
    }

    @Test
    void parallelSignatureAndCounterSignatures() throws Exception {
        UniETSI etsi = etsi("policy/cades.spol");
        byte[] sig = sign(etsi, SignatureType.EXPLICIT);

        ByteArrayOutputStream two = new ByteArrayOutputStream();
        etsi.addSign(new ByteArrayInputStream(sig), new ByteArrayInputStream(DATA), cert(), key(), two);
        // countersignature of signature 1, then of that countersignature (id 2)
        ByteArrayOutputStream counter = new ByteArrayOutputStream();
        etsi.counterSign(new ByteArrayInputStream(two.toByteArray()), "1", cert(), key(), counter);
        ByteArrayOutputStream nested = new ByteArrayOutputStream();
        etsi.counterSign(new ByteArrayInputStream(counter.toByteArray()), "2", cert(), key(), nested);

        List<SignatureInfo> infos = etsi.getSignatures(new ByteArrayInputStream(nested.toByteArray()));
        assertEquals(2, infos.size());
        assertEquals(0, infos.get(0).getCounterSignatures().size());
        SignatureInfo cs = infos.get(1).getCounterSignatures().get(0);
        assertEquals("2", cs.getId());
        assertEquals("3", cs.getCounterSignatures().get(0).getId());

        etsi.validate(new ByteArrayInputStream(nested.toByteArray()), new ByteArrayInputStream(DATA));
        etsi.validate(new ByteArrayInputStream(nested.toByteArray()), "3", new ByteArrayInputStream(DATA));
        // a time-stamp added to the nested countersignature is written back through its parents
        ByteArrayOutputStream stamped = new ByteArrayOutputStream();
        etsi.verify(new ByteArrayInputStream(nested.toByteArray()), "3", new ByteArrayInputStream(DATA), ValidationDataFormat.ES_T, stamped);
        SignatureInfo stampedCs = etsi.getSignatures(new ByteArrayInputStream(stamped.toByteArray())).get(1).getCounterSignatures().get(0);
        assertNotNull(stampedCs.getCounterSignatures().get(0).getFirstTimeStamp());
        etsi.validate(new ByteArrayInputStream(stamped.toByteArray()), new ByteArrayInputStream(DATA));

        UniETSIException e = assertThrows(UniETSIException.class, () -> etsi.counterSign(
                new ByteArrayInputStream(nested.toByteArray()), "7", cert(), key(), new ByteArrayOutputStream()));
        assertEquals(PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_FOUND, e.getErrorCode());
    }

    @Test
    void timeStampedSignatureExtendsToXLongAndArchive() throws Exception {
        UniETSI etsi = etsi("policy/cades_t.spol");
        byte[] sig = sign(etsi, SignatureType.EXPLICIT);
        SignatureInfo info = etsi.getSignatures(new ByteArrayInputStream(sig)).get(0);
        assertNotNull(info.getFirstTimeStamp());

        ByteArrayOutputStream extended = new ByteArrayOutputStream();
        etsi.verify(new ByteArrayInputStream(sig), "0", new ByteArrayInputStream(DATA), ValidationDataFormat.ES_X_LONG, extended);
        SignerInfo si = UniETSIUtils.inputStream2SignedDataStream(new ByteArrayInputStream(extended.toByteArray()), null).getSignerInfos()[0];
        for (ObjectID type : new ObjectID[] { ObjectID.timeStampToken, pl.pelritec.procertum.ObjectID.id_aa_ets_certificaterefs,
                pl.pelritec.procertum.ObjectID.id_aa_ets_revocationRefs, pl.pelritec.procertum.ObjectID.id_aa_ets_certValues,
                pl.pelritec.procertum.ObjectID.id_aa_ets_revocationValues }) {
            assertTrue(Arrays.stream(si.getUnsignedAttributes()).anyMatch(a -> a.getType().equals(type)), type.getName());
        }
        etsi.validate(new ByteArrayInputStream(extended.toByteArray()), new ByteArrayInputStream(DATA));

        ByteArrayOutputStream archived = new ByteArrayOutputStream();
        etsi.verify(new ByteArrayInputStream(extended.toByteArray()), new ByteArrayInputStream(DATA), ValidationDataFormat.ES_A, archived);
        assertEquals(1, etsi.getSignatures(new ByteArrayInputStream(archived.toByteArray())).get(0).getArchiveTimeStamps().size());
    }
}
