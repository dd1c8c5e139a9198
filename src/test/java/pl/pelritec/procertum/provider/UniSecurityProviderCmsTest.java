package pl.pelritec.procertum.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.ContentInfoStream;
import iaik.cms.InvalidContentHashException;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SDSEncodeListener;
import iaik.cms.SecurityProvider;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import standin.TestPki;

/**
 * CAdES-style signing through the CMS engine with the project's UniSecurityProvider installed, as
 * the application does: a signer added in beforeComputeSignature and checked in
 * afterComputeSignature, then a second signer added to the parsed result.
 */
class UniSecurityProviderCmsTest {

    @TempDir
    static Path dir;
    static TestPki pki;
    static final byte[] DATA = "Treść do podpisu".getBytes(StandardCharsets.UTF_8);

    @BeforeAll
    static void setUp() throws Exception {
        pki = TestPki.openOrCreate(dir, "http://127.0.0.1:18080");
        SecurityProvider.setSecurityProvider(new UniSecurityProvider());
    }

    @AfterAll
    static void tearDown() {
        SecurityProvider.setSecurityProvider(null);
    }

    /** Adds one signer with the alias's key. */
    static SDSEncodeListener signer(String alias) throws Exception {
        iaik.x509.X509Certificate cert = new iaik.x509.X509Certificate(pki.certificate(alias).getEncoded());
        PrivateKey key = pki.key(alias);
        SDSEncodeListener listener = new SDSEncodeListener() {
            @Override
            protected void beforeComputeSignature(SignedDataStream sds) throws CMSException {
                try {
                    sds.addCertificates(new X509Certificate[] { cert });
                    SignerInfo si = new SignerInfo(new IssuerAndSerialNumber(cert), AlgorithmID.sha256, key);
                    si.setSignedAttributes(new Attribute[0]);
                    sds.addSignerInfo(si);
                } catch (Exception e) {
                    throw new CMSException(e.getMessage());
                }
            }

            @Override
            protected void afterComputeSignature(SignedDataStream sds) throws CMSException {
                try {
                    sds.verify(cert.getPublicKey(), sds.getSignerInfos().length - 1);
                } catch (Exception e) {
                    throw new CMSException(e.getMessage());
                }
            }
        };
        listener.setDigestAlgorithms(new AlgorithmID[] { AlgorithmID.sha256 });
        return listener;
    }

    static byte[] write(SignedDataStream sds, SDSEncodeListener listener) throws Exception {
        sds.setSDSEncodeListener(listener);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ContentInfoStream(sds).writeTo(out);
        return out.toByteArray();
    }

    @Test
    void signAndAddSigner() throws Exception {
        byte[] first = write(new SignedDataStream(new ByteArrayInputStream(DATA), SignedDataStream.IMPLICIT), signer(TestPki.SIGNER));

        SignedDataStream parsed = new SignedDataStream(new ByteArrayInputStream(first));
        assertEquals(SignedDataStream.IMPLICIT, parsed.getMode());
        byte[] second = write(parsed, signer(TestPki.TSA));

        // an independent reader sees standard CMS: the content, two valid signers
        CMSSignedData bc = new CMSSignedData(second);
        assertArrayEquals(DATA, (byte[]) bc.getSignedContent().getContent());
        assertEquals(2, bc.getSignerInfos().size());
        for (SignerInformation si : bc.getSignerInfos()) {
            X509CertificateHolder cert = (X509CertificateHolder) bc.getCertificates().getMatches(si.getSID()).iterator().next();
            assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
        }

        // and the engine reads it back
        SignedDataStream again = new SignedDataStream(new ByteArrayInputStream(second));
        assertArrayEquals(DATA, again.getInputStream().readAllBytes());
        SignerInfo firstSigner = again.verify(pki.certificate(TestPki.SIGNER).getPublicKey(), 0);
        assertEquals(firstSigner, new SignerInfo(firstSigner.toASN1Object()));
    }

    @Test
    void detachedSignatureRejectsOtherContent() throws Exception {
        SignedDataStream sds = new SignedDataStream(new ByteArrayInputStream(DATA), SignedDataStream.EXPLICIT);
        SDSEncodeListener listener = signer(TestPki.SIGNER);
        sds.setSDSEncodeListener(listener);
        sds.getInputStream().readAllBytes();
        byte[] signature = write(sds, listener);

        SignedDataStream parsed = new SignedDataStream(new ByteArrayInputStream(signature));
        assertEquals(SignedDataStream.EXPLICIT, parsed.getMode());
        parsed.setInputStream(new ByteArrayInputStream("Inna treść".getBytes(StandardCharsets.UTF_8)));
        assertThrows(InvalidContentHashException.class, () -> parsed.verify(pki.certificate(TestPki.SIGNER).getPublicKey(), 0));
    }
}
