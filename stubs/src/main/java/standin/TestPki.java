/*
 * Stand-in for the outside certification authority the program talks to: a test PKI (root CA, a
 * qualified signer certificate for signing and encryption, a time-stamping certificate, an OCSP
 * responder certificate and a revoked certificate) and the answers computed from its state by
 * BouncyCastle: RFC 3161 time-stamps, OCSP responses and the CRL.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Testowa infrastruktura klucza publicznego. Tworzona przy pierwszym uruchomieniu w podanym
 * katalogu (pki.p12 z kluczami, certyfikaty PEM, pki.properties ze stanem odwołań), potem
 * wczytywana z niego.
 */
public class TestPki {

    private static final Logger log = LogManager.getLogger(TestPki.class);

    /** Polityka certyfikatu kwalifikowanego (gałąź przykładowa 2.999), wymieniona też w TSL. */
    public static final String QUALIFIED_POLICY = "2.999.1.1";
    /** Polityka znacznika czasu, gdy żądanie nie wskazuje żadnej. */
    public static final String TSA_POLICY = "2.999.2.1";
    public static final String ROOT = "root", SIGNER = "signer", TSA = "tsa", OCSP = "ocsp", REVOKED = "revoked";
    private static final String[] ALIASES = {ROOT, SIGNER, TSA, OCSP, REVOKED};
    private static final char[] STORE_PASSWORD = "standin".toCharArray();
    private static final String SIG_ALG = "SHA256withRSA";

    private final Path dir;
    private final Map<String, X509Certificate> certs = new LinkedHashMap<>();
    private final Map<String, PrivateKey> keys = new LinkedHashMap<>();
    private final Properties state = new Properties();
    /**
     * Time-stamp serials start at the start-up time in ms times 1000 and rise by one per token.
     * For example, a start at 1,000,000 ms gives 1,000,000,001 as the first serial.
     */
    private final AtomicLong tsaSerial = new AtomicLong(System.currentTimeMillis() * 1000);

    private TestPki(Path dir) {
        this.dir = dir;
    }

    /**
     * Wczytuje PKI z katalogu albo, gdy go brak, tworzy nowe, z adresami AIA i CRL pod baseUrl
     * (np. http://127.0.0.1:18080).
     */
    public static TestPki openOrCreate(Path dir, String baseUrl) throws Exception {
        TestPki pki = new TestPki(dir);
        Path store = dir.resolve("pki.p12");
        if (Files.exists(store)) {
            pki.load(store);
            // An existing PKI is reused even when baseUrl differs. Its certificates keep the CRL
            // and OCSP addresses they were made with, and only a warning is logged.
            if (!baseUrl.equals(pki.state.getProperty("baseUrl"))) {
                log.warn("Certyfikaty w {} wskazują {}, a usługi działają pod {}", dir, pki.state.getProperty("baseUrl"), baseUrl);
            }
        } else {
            pki.create(baseUrl);
            pki.save(store);
        }
        return pki;
    }

    public X509Certificate certificate(String alias) {
        return certs.get(alias);
    }

    public PrivateKey key(String alias) {
        return keys.get(alias);
    }

    private void load(Path store) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            ks.load(in, STORE_PASSWORD);
        }
        for (String alias : ALIASES) {
            keys.put(alias, (PrivateKey) ks.getKey(alias, STORE_PASSWORD));
            certs.put(alias, (X509Certificate) ks.getCertificate(alias));
        }
        try (InputStream in = Files.newInputStream(dir.resolve("pki.properties"))) {
            state.load(in);
        }
    }

    private void create(String baseUrl) throws Exception {
        log.info("Tworzenie testowego PKI w {}", dir);
        state.setProperty("baseUrl", baseUrl);
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        long now = System.currentTimeMillis();
        Date from = new Date(now - 3600_000L);
        // Validity runs from one hour before creation to 3650 days after it, for the root and the
        // issued certificates alike.
        Date to = new Date(now + 3650L * 24 * 3600_000L);
        JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();

        KeyPair rootKp = kpg.generateKeyPair();
        X500Name rootName = new X500Name("CN=Test Root CA,O=Test PKI,C=PL");
        X509v3CertificateBuilder rb = new JcaX509v3CertificateBuilder(rootName, serial(), from, to, rootName, rootKp.getPublic());
        rb.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        rb.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        rb.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(rootKp.getPublic()));
        put(ROOT, rootKp, rb, rootKp.getPrivate());
        X509Certificate root = certs.get(ROOT);

        for (String alias : new String[] {SIGNER, TSA, OCSP, REVOKED}) {
            KeyPair kp = kpg.generateKeyPair();
            X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(root, serial(), from, to, subject(alias), kp.getPublic());
            b.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(root));
            b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(kp.getPublic()));
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            GeneralName crlUrl = new GeneralName(GeneralName.uniformResourceIdentifier, baseUrl + "/crl/root.crl");
            b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                new DistributionPoint(new DistributionPointName(new GeneralNames(crlUrl)), null, null)}));
            b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription(
                    AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, baseUrl + "/ocsp"))));
            if (TSA.equals(alias)) {
                b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
                b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
            } else if (OCSP.equals(alias)) {
                b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
                b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning));
                b.addExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck, false, DERNull.INSTANCE);
            } else {
                // certyfikat kwalifikowany do podpisu i szyfrowania
                b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation
                        | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));
                b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(
                        new GeneralName(GeneralName.rfc822Name, mail(alias))));
                b.addExtension(Extension.certificatePolicies, false,
                        new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(QUALIFIED_POLICY))));
                b.addExtension(Extension.qCStatements, false, new DERSequence(new ASN1Encodable[] {
                    new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance),
                    new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD),
                    new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcType,
                            new DERSequence(ETSIQCObjectIdentifiers.id_etsi_qct_esign))}));
            }
            put(alias, kp, b, rootKp.getPrivate());
        }
        // Only the REVOKED certificate is revoked, at creation time. Its serial is stored in hex
        // as the key suffix, which revocationTime, ocsp and crl read back.
        state.setProperty("revoked." + certs.get(REVOKED).getSerialNumber().toString(16), Long.toString(now));
    }

    private static BigInteger serial() {
        // 63 random bits keep the serial positive and within 8 octets of DER integer content.
        return new BigInteger(63, new SecureRandom());
    }

    private static X500Name subject(String alias) {
        switch (alias) {
            case SIGNER: return new X500Name("CN=Jan Testowy,GIVENNAME=Jan,SURNAME=Testowy,O=Test PKI,C=PL");
            case REVOKED: return new X500Name("CN=Adam Odwolany,GIVENNAME=Adam,SURNAME=Odwolany,O=Test PKI,C=PL");
            case TSA: return new X500Name("CN=Test TSA,O=Test PKI,C=PL");
            default: return new X500Name("CN=Test OCSP,O=Test PKI,C=PL");
        }
    }

    /** Adres e-mail właściciela certyfikatu (SAN i katalog LDAP). */
    static String mail(String alias) {
        return SIGNER.equals(alias) ? "jan.testowy@test.local" : "adam.odwolany@test.local";
    }

    private void put(String alias, KeyPair kp, X509v3CertificateBuilder b, PrivateKey issuerKey) throws Exception {
        ContentSigner signer = new JcaContentSignerBuilder(SIG_ALG).build(issuerKey);
        certs.put(alias, new JcaX509CertificateConverter().getCertificate(b.build(signer)));
        keys.put(alias, kp.getPrivate());
    }

    private void save(Path store) throws Exception {
        Files.createDirectories(dir);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        X509Certificate root = certs.get(ROOT);
        for (String alias : ALIASES) {
            X509Certificate c = certs.get(alias);
            X509Certificate[] chain = ROOT.equals(alias) ? new X509Certificate[] {c} : new X509Certificate[] {c, root};
            ks.setKeyEntry(alias, keys.get(alias), STORE_PASSWORD, chain);
            try (JcaPEMWriter w = new JcaPEMWriter(Files.newBufferedWriter(dir.resolve(alias + ".pem")))) {
                w.writeObject(c);
            }
        }
        try (OutputStream out = Files.newOutputStream(store)) {
            ks.store(out, STORE_PASSWORD);
        }
        try (OutputStream out = Files.newOutputStream(dir.resolve("pki.properties"))) {
            state.store(out, "Test PKI: adres usług i odwołane certyfikaty (numer seryjny hex = czas odwołania w ms)");
        }
    }

    private Date revocationTime(BigInteger serial) {
        String t = state.getProperty("revoked." + serial.toString(16));
        return t == null ? null : new Date(Long.parseLong(t));
    }

    private X509Certificate issued(BigInteger serial) {
        for (String alias : ALIASES) {
            if (!ROOT.equals(alias) && certs.get(alias).getSerialNumber().equals(serial)) {
                return certs.get(alias);
            }
        }
        return null;
    }

    /** Odpowiedź RFC 3161 na zakodowane żądanie, podpisana certyfikatem TSA. */
    public byte[] timeStamp(byte[] request) throws Exception {
        X509Certificate tsaCert = certs.get(TSA);
        DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().build();
        TimeStampTokenGenerator tokenGen = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build(SIG_ALG, keys.get(TSA), tsaCert),
                dcp.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)), new ASN1ObjectIdentifier(TSA_POLICY));
        tokenGen.addCertificates(new JcaCertStore(List.of(tsaCert)));
        tokenGen.setTSA(new GeneralName(new JcaX509CertificateHolder(tsaCert).getSubject()));
        TimeStampResponseGenerator respGen = new TimeStampResponseGenerator(tokenGen, TSPAlgorithms.ALLOWED);
        TimeStampRequest req;
        try {
            req = new TimeStampRequest(request);
        } catch (IOException | IllegalArgumentException e) {
            log.warn("Nieprawidłowe żądanie znacznika czasu", e);
            // A request that cannot be parsed gets a rejection response with badDataFormat instead
            // of an HTTP error.
            return respGen.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat, "bad request").getEncoded();
        }
        return respGen.generate(req, BigInteger.valueOf(tsaSerial.incrementAndGet()), new Date()).getEncoded();
    }

    /** Odpowiedź OCSP na zakodowane żądanie, ze statusem z rejestru wydanych i odwołanych certyfikatów. */
    public byte[] ocsp(byte[] request) throws Exception {
        OCSPReq req;
        try {
            req = new OCSPReq(request);
        } catch (IOException | RuntimeException e) {
            log.warn("Nieprawidłowe żądanie OCSP", e);
            return new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
        }
        DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().build();
        X509CertificateHolder root = new JcaX509CertificateHolder(certs.get(ROOT));
        X509CertificateHolder responder = new JcaX509CertificateHolder(certs.get(OCSP));
        BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(responder.getSubject()));
        Date now = new Date();
        Date next = new Date(now.getTime() + 3600_000L);
        for (Req r : req.getRequestList()) {
            CertificateID id = r.getCertID();
            // A certificate not issued by the test root, or with a serial none of the issued
            // certificates has, is reported unknown. The root is never reported good, because
            // issued skips it.
            CertificateStatus status = new UnknownStatus();
            if (id.matchesIssuer(root, dcp) && issued(id.getSerialNumber()) != null) {
                Date revoked = revocationTime(id.getSerialNumber());
                // Each revocation is reported with reason keyCompromise, a fixed value. Each
                // answer is valid from now until one hour later.
                status = revoked == null ? CertificateStatus.GOOD : new RevokedStatus(revoked, CRLReason.keyCompromise);
            }
            b.addResponse(id, status, now, next);
        }
        Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) {
            // The nonce from the request is copied unchanged into the response extensions, so a
            // client that checks it finds a match.
            b.setResponseExtensions(new Extensions(nonce));
        }
        ContentSigner signer = new JcaContentSignerBuilder(SIG_ALG).build(keys.get(OCSP));
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                b.build(signer, new X509CertificateHolder[] {responder}, now)).getEncoded();
    }

    /** Bieżąca lista CRL wystawcy głównego, z odwołanymi certyfikatami ze stanu PKI. */
    public byte[] crl() throws Exception {
        X509Certificate root = certs.get(ROOT);
        Date now = new Date();
        X509v2CRLBuilder b = new X509v2CRLBuilder(new JcaX509CertificateHolder(root).getSubject(), now);
        // The CRL is rebuilt on every request with the current time and a next update one day
        // later.
        b.setNextUpdate(new Date(now.getTime() + 24 * 3600_000L));
        for (String name : state.stringPropertyNames()) {
            if (name.startsWith("revoked.")) {
                // Entries come from the state keys revoked.<hex serial>. For example, revoked.1a3f
                // gives serial 0x1a3f = 6719, with the stored time in ms as its revocation date.
                BigInteger serial = new BigInteger(name.substring("revoked.".length()), 16);
                b.addCRLEntry(serial, revocationTime(serial), CRLReason.keyCompromise);
            }
        }
        b.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(root));
        // The CRL number is the issue time in seconds, so a later list gets a larger number,
        // though two lists issued in the same second share one.
        b.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(now.getTime() / 1000)));
        return b.build(new JcaContentSignerBuilder(SIG_ALG).build(keys.get(ROOT))).getEncoded();
    }
}
