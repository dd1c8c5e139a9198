package iaik.x509;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.provider.IAIK;
import iaik.x509.extensions.AuthorityInfoAccess;

/** The IAIK certificate, algorithm and provider stand-ins as OcspStatusChecker and UniSecurityProvider use them. */
class X509CertificateTest {

    private static KeyPair keys;
    private static java.security.cert.X509Certificate jdkCert;

    @BeforeAll
    static void makeCertificate() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        keys = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=Test,C=PL");
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.TEN, new Date(),
                new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic());
        b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription(
                AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, "http://127.0.0.1:18080/ocsp"))));
        jdkCert = new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    @Test
    void readsOcspAddressAndAlgorithmFromDer() throws Exception {
        X509Certificate cert = new X509Certificate(jdkCert.getEncoded());

        AuthorityInfoAccess aia = (AuthorityInfoAccess) cert.getExtension(AuthorityInfoAccess.oid);
        assertEquals("http://127.0.0.1:18080/ocsp", aia.getAccessDescription(ObjectID.ocsp).getAccessLocation().getName());
        assertNull(cert.getExtension(new ObjectID("2.5.29.31")));
        assertTrue(jdkCert.equals(cert) && cert.equals(jdkCert));
        assertEquals("SHA256withRSA", cert.getSignatureAlgorithm().getImplementationName());
        assertEquals(jdkCert.getSubjectX500Principal().getName(), cert.getSubjectDN().getName());
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(jdkCert.getEncoded()), cert.getFingerprintSHA());
    }

    @Test
    void rawRsaOverADigestInfoMatchesAStandardSignature() throws Exception {
        AlgorithmID sha256 = AlgorithmID.getAlgorithmID("SHA-256");
        assertEquals("SHA256", sha256.getImplementationName());
        byte[] hash = MessageDigest.getInstance(sha256.getName()).digest("dane".getBytes());
        byte[] digestInfo = new DigestInfo(sha256.toAlgorithmIdentifier(), hash).getEncoded();

        Signature raw = Signature.getInstance("RawRSA/PKCS1", new IAIK());
        raw.initSign(keys.getPrivate());
        raw.update(digestInfo);
        Signature jdk = Signature.getInstance("SHA256withRSA");
        jdk.initVerify(keys.getPublic());
        jdk.update("dane".getBytes());
        assertTrue(jdk.verify(raw.sign()));
    }

    @Test
    void absentDigestParametersAreEncodedAsTold() throws Exception {
        AlgorithmID copy = (AlgorithmID) AlgorithmID.sha1.clone();
        copy.encodeAbsentParametersAsNull(false);
        assertEquals(1, ((org.bouncycastle.asn1.ASN1Sequence) copy.toASN1Object().toASN1Primitive()).size());
        copy.encodeAbsentParametersAsNull(true);
        assertEquals(2, ((org.bouncycastle.asn1.ASN1Sequence) copy.toASN1Object().toASN1Primitive()).size());
        assertEquals(AlgorithmID.sha1, copy);
        assertNull(AlgorithmID.getAlgorithmID("SHA-999"));
    }
}
