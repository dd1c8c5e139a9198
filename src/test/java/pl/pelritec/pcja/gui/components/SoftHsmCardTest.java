package pl.pelritec.pcja.gui.components;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import javax.crypto.Cipher;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The smart card is a SoftHSM2 token made here, in the folder SOFTHSM2_CONF (set by the pom) names:
 * listed through the PKCS#11 wrapper, then used through the PKCS#11 provider the way
 * CardsInfoPanel sets it up. Needs softhsm2 and opensc (.ci/run installs them).
 */
class SoftHsmCardTest {
	private static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";
	private static final String LABEL = "SmartSignTest";

	private static X509Certificate certificate;

	@BeforeAll
	static void makeToken() throws Exception {
		String conf = System.getenv("SOFTHSM2_CONF");
		assertNotNull(conf, "SOFTHSM2_CONF is not set (the pom sets it for tests)");
		File dir = new File(conf).getParentFile();
		FileUtils.deleteDirectory(dir);
		File tokens = new File(dir, "tokens");
		assertTrue(tokens.mkdirs());
		Files.writeString(Path.of(conf), "directories.tokendir = " + tokens + "\nobjectstore.backend = file\n");

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=SmartSign Test,O=Test,C=PL");
		Date now = new Date();
		certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
			BigInteger.ONE, now, new Date(now.getTime() + 86_400_000L), name, pair.getPublic())
			.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		File key = new File(dir, "key.pem");
		File cert = new File(dir, "cert.der");
		Files.writeString(key.toPath(), "-----BEGIN PRIVATE KEY-----\n"
			+ Base64.getMimeEncoder().encodeToString(pair.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
		Files.write(cert.toPath(), certificate.getEncoded());

		run("softhsm2-util", "--init-token", "--free", "--label", LABEL, "--pin", "1234", "--so-pin", "12345678");
		run("softhsm2-util", "--import", key.getPath(), "--token", LABEL, "--label", "signer", "--id", "01",
			"--pin", "1234");
		run("pkcs11-tool", "--module", MODULE, "--token-label", LABEL, "--login", "--pin", "1234",
			"--write-object", cert.getPath(), "--type", "cert", "--id", "01", "--label", "signer");
	}

	private static void run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor(), String.join(" ", command) + ": " + output);
	}

	/** The provider for the slot holding the test token, set up and installed as CardsInfoPanel does. */
	private static IAIKPkcs11 installProvider() throws Exception {
		Module module = Module.getInstance(MODULE);
		module.initialize(null);
		Slot found = null;
		for (Slot slot : module.getSlotList(true)) {
			if (slot.getToken().getTokenInfo().getLabel().trim().equals(LABEL)) {
				found = slot;
			}
		}
		assertNotNull(found, "no slot holds the token " + LABEL);
		Properties properties = new Properties();
		properties.setProperty("PKCS11_NATIVE_MODULE", MODULE);
		properties.setProperty("SLOT_ID", Long.toString(found.getSlotID()));
		IAIKPkcs11 provider = new IAIKPkcs11(properties);
		Security.insertProviderAt(provider, 2);
		return provider;
	}

	@Test
	void listsTheTokenThenSignsAndDecryptsWithItsKey() throws Exception {
		IAIKPkcs11 provider = installProvider();
		try {
			KeyStore store = KeyStore.getInstance("PKCS11", provider);
			store.load(null, "1234".toCharArray());
			assertEquals(certificate, store.getCertificate("signer"));
			IAIKPKCS11PrivateKey key = assertInstanceOf(IAIKPKCS11PrivateKey.class, store.getKey("signer", null));
			assertEquals(provider, key.getTokenManager().getProvider());

			// raw PKCS#1 signature over a DigestInfo, as the CMS security provider asks for it
			byte[] data = "dane do podpisu".getBytes(StandardCharsets.UTF_8);
			byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
				MessageDigest.getInstance("SHA-256").digest(data)).getEncoded();
			Signature raw = Signature.getInstance("RawRSA/PKCS1", provider.getName());
			raw.initSign(key);
			raw.update(digestInfo);
			Signature check = Signature.getInstance("SHA256withRSA", "SunRsaSign");
			check.initVerify(certificate);
			check.update(data);
			assertTrue(check.verify(raw.sign()));

			byte[] contentKey = new byte[16];
			Cipher wrap = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
			wrap.init(Cipher.ENCRYPT_MODE, certificate);
			byte[] wrapped = wrap.doFinal(contentKey);
			Cipher unwrap = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider.getName());
			unwrap.init(Cipher.DECRYPT_MODE, key);
			assertArrayEquals(contentKey, unwrap.doFinal(wrapped));
		} finally {
			provider.getTokenManager().logout(null);
			Security.removeProvider(provider.getName());
		}
	}

	@Test
	void refusesAWrongPinAsTheCardDoes() throws Exception {
		IAIKPkcs11 provider = installProvider();
		try {
			KeyStore store = KeyStore.getInstance("PKCS11", provider);
			IAIKPkcs11AuthenticationException e = assertThrows(IAIKPkcs11AuthenticationException.class,
				() -> store.load(null, "4321".toCharArray()));
			assertTrue(e.getMessage().contains("CKR_PIN_INCORRECT"), e.getMessage());
		} finally {
			Security.removeProvider(provider.getName());
		}
	}
}
