package pl.pelritec.procertum.xades;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import standin.StandInServices;
import standin.TestPki;

/** XAdES-BES i XAdES-T składane i sprawdzane przez UniXAdESFactory.getInstance(). */
class UniXAdESImplTest {

    private static final byte[] DATA = "Zażółć gęślą jaźń\n".getBytes(StandardCharsets.UTF_8);

    @TempDir
    static Path dir;
    private static KeyPair keys;
    private static X509Certificate cert;

    @BeforeAll
    static void keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Jan Testowy,O=Test,C=PL");
        Date now = new Date();
        cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.getTime()),
                new Date(now.getTime() - 60000), new Date(now.getTime() + 3600000), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    private static UniXAdES engine(String policy) throws Exception {
        UniXAdES xades = UniXAdESFactory.getInstance();
        try (InputStream is = UniXAdESImplTest.class.getClassLoader().getResourceAsStream(policy)) {
            xades.setSignaturePolicy(is);
        }
        return xades;
    }

    private static byte[] sign(UniXAdES xades, SignatureType type) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Path file = dir.resolve("dane.txt");
        Files.write(file, DATA);
        if (type == SignatureType.ENVELOPED) {
            xades.signXML(new ByteArrayInputStream("<doc><a>1</a></doc>".getBytes(StandardCharsets.UTF_8)), cert, keys.getPrivate(), type, out);
        } else {
            xades.signBinary(file.toUri(), cert, keys.getPrivate(), type, out);
        }
        return out.toByteArray();
    }

    @Test
    void envelopedEnvelopingAndDetachedSignaturesValidate() throws Exception {
        UniXAdES xades = engine("policy/xades.xml");
        for (SignatureType type : SignatureType.values()) {
            byte[] signature = sign(xades, type);
            // podpis zewnętrzny: drugi parametr to katalog danych
            xades.validate(new ByteArrayInputStream(signature), dir.toString());
            List<SignatureInfo> infos = xades.getSignatures(new ByteArrayInputStream(signature));
            assertEquals(1, infos.size(), type.name());
            assertEquals(cert, infos.get(0).getCertificate());
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        xades.getContent(new ByteArrayInputStream(sign(xades, SignatureType.ENVELOPING)), content);
        assertArrayEquals(DATA, content.toByteArray());
    }

    @Test
    void tamperedDataFailsValidation() throws Exception {
        UniXAdES xades = engine("policy/xades.xml");
        String signature = new String(sign(xades, SignatureType.ENVELOPED), StandardCharsets.UTF_8);
        byte[] tampered = signature.replace("<a>1</a>", "<a>2</a>").getBytes(StandardCharsets.UTF_8);
        assertThrows(UniXAdESVerifyException.class, () -> xades.validate(new ByteArrayInputStream(tampered)));
    }

    @Test
    void timeStampedSignatureFromStandInTsa() throws Exception {
        StandInServices services = StandInServices.start(dir.resolve("pki"), 0, 0);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("root", services.pki().certificate(TestPki.ROOT));
        UniCertificateStoreManagerFactory.getInstance().addCertificateStore(trusted, "xades-test", false);
        try {
            UniXAdES xades = engine("policy/xades_t.xml");
            SignProperties props = new SignProperties();
            props.setProperty("pl.pelritec.procertum.tst.tsaServerAddress", services.baseUrl() + "/tsa");
            xades.setSignProperties(props);
            byte[] signature = sign(xades, SignatureType.ENVELOPING);
            xades.validate(new ByteArrayInputStream(signature));
            SignatureInfo info = xades.getSignatures(new ByteArrayInputStream(signature)).get(0);
            assertEquals(1, info.getSignatureTimeStamps().size());

            // XAdES-BES podpisującego z testowego PKI rozszerzony przy weryfikacji (ścieżka, OCSP) do XAdES-T
            UniXAdES bes = engine("policy/xades.xml");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bes.signXML(new ByteArrayInputStream("<doc/>".getBytes(StandardCharsets.UTF_8)), services.pki().certificate(TestPki.SIGNER),
                    services.pki().key(TestPki.SIGNER), SignatureType.ENVELOPED, out);
            VerifyProperties verifyProps = new VerifyProperties();
            verifyProps.setProperty("pl.pelritec.procertum.tst.tsaServerAddress", services.baseUrl() + "/tsa");
            bes.setVerifyProperties(verifyProps);
            ByteArrayOutputStream extended = new ByteArrayOutputStream();
            bes.verify(new ByteArrayInputStream(out.toByteArray()), ValidationDataFormat.XADES_T, extended);
            assertEquals(1, bes.getSignatures(new ByteArrayInputStream(extended.toByteArray())).get(0).getSignatureTimeStamps().size());
        } finally {
            UniCertificateStoreManagerFactory.getInstance().removeCertificateStore("xades-test");
            services.stop();
        }
    }
}
