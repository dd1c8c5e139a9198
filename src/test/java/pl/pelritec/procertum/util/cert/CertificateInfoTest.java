/*
 * Builds EC-signed certificates with BouncyCastle and checks what CertificateInfoUtil,
 * CertificateUsage, Certs, PrincipalUtils and CertificateExtensionsSupport read from them. Every
 * certificate comes from builder then build, which share the one key pair made in keys(), so each
 * certificate's subject key is also the key that signed it. The issuer name is fixed and validity
 * runs for one day from the moment of building. Extensions are added to the builder between those
 * two calls and decide what each helper reports.
 */
package pl.pelritec.procertum.util.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import iaik.asn1.ObjectID;
import pl.pelritec.pki.util.Certs;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.principal.PrincipalUtils;

class CertificateInfoTest {

    /**
     * Created once before any test; it serves as both the subject public key and the signing key
     * of every certificate built here.
     */
    private static KeyPair keys;

    @BeforeAll
    static void keys() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        keys = g.generateKeyPair();
    }

    /**
     * Validity ends 86400000 ms, that is one day, after the current time; the serial is used
     * exactly as passed.
     */
    private static X509v3CertificateBuilder builder(String subject, long serial) {
        return new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA,O=Test,C=PL"), BigInteger.valueOf(serial),
                new Date(), new Date(System.currentTimeMillis() + 86400000L), new X500Name(subject), keys.getPublic());
    }

    /**
     * Signs the builder's content with SHA256withECDSA and converts the result into a JCA
     * X509Certificate.
     */
    private static X509Certificate build(X509v3CertificateBuilder b) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
    }

    @Test
    void qualifiedSignerCertificate() throws Exception {
        // The serial 0xa1b2c is expected as 0A 1B 2C: the five hex digits a1b2c get a leading zero
        // to fill whole bytes, and the bytes are separated by spaces.
        X509v3CertificateBuilder b = builder("C=PL,O=Firma,CN=Jan Kowalski", 0xa1b2c);
        // The certificate carries only nonRepudiation key usage, a QcCompliance statement and one
        // policy OID; with these, isQualified and isForDigitalSignature hold and isForTimeStamping
        // does not.
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.nonRepudiation));
        b.addExtension(Extension.qCStatements, false,
                new DERSequence(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance)));
        b.addExtension(Extension.certificatePolicies, false,
                new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier("1.2.3.4"))));
        X509Certificate cert = build(b);

        assertEquals("Jan Kowalski", CertificateInfoUtil.getSubjectFriendlyName(cert));
        assertEquals("Test CA", CertificateInfoUtil.getIssuerFriendlyName(cert));
        assertEquals("0A 1B 2C", CertificateInfoUtil.getSerialNumberString(cert));
        // The subject comes out in reverse of the order given to the builder, followed by the
        // serial in the same spaced hex form.
        assertEquals("CN=Jan Kowalski,O=Firma,C=PL (nr seryjny: 0A 1B 2C)",
                CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
        assertTrue(CertificateUsage.isQualified(cert));
        assertTrue(CertificateUsage.isForDigitalSignature(cert));
        assertFalse(CertificateUsage.isForTimeStamping(cert));
        assertEquals(List.of("1.2.3.4"), Certs.getPoliciesOID(cert));
        assertEquals("Jan Kowalski", PrincipalUtils.getElementsValues(cert.getSubjectX500Principal(), ObjectID.commonName));
        // An attribute that the subject lacks gives null, not an empty string.
        assertNull(PrincipalUtils.getElementsValues(cert.getSubjectX500Principal(), ObjectID.emailAddress));
    }

    @Test
    void timeStampingCertificateWithUnknownCriticalExtension() throws Exception {
        // The subject has no CN, and the friendly name comes out as the O value.
        X509v3CertificateBuilder b = builder("O=TSA,C=PL", 7);
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyEncipherment));
        // Only keyEncipherment key usage plus the timeStamping extended key usage: the certificate
        // counts for time stamping but not for OCSP, as qualified or for digital signature, and
        // with no policies extension getPoliciesOID gives null.
        b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        X509Certificate tsa = build(b);
        assertEquals("TSA", CertificateInfoUtil.getSubjectFriendlyName(tsa));
        assertTrue(CertificateUsage.isForTimeStamping(tsa));
        assertFalse(CertificateUsage.isOCSP(tsa));
        assertFalse(CertificateUsage.isQualified(tsa));
        assertFalse(CertificateUsage.isForDigitalSignature(tsa));
        assertNull(Certs.getPoliciesOID(tsa));

        // Added to the same builder after tsa was built, so tsa stays unchanged and build(b) in
        // the lambda makes a second certificate with an extra critical extension of an unknown
        // OID; checking the list of both fails with the given error code.
        b.addExtension(new ASN1ObjectIdentifier("1.2.3.99"), true, DERNull.INSTANCE);
        PKIException e = assertThrows(PKIException.class,
                () -> CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(List.of(tsa, build(b))));
        assertEquals(PKIErrorCode.CERTIFICATE_HAS_UNSUPPORTED_CRITICAL_EXTENSION, e.getErrorCode());
    }
}
