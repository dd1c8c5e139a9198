package pl.pelritec.pcja;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import iaik.cms.SecurityProvider;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.List;

import javax.swing.JButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import pl.pelritec.pcja.configuration.Configuration;
import pl.pelritec.pcja.gui.components.CardsInfoPanel;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.provider.PKCS11SecurityProvider;
import standin.SoftHsmCopy;

/**
 * The program's card jobs over a SoftHSM2 token of its own (see {@link SoftHsmCopy}), named as
 * the only PKCS#11 driver by a configuration file of this test.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CardsAndCryptoTest {
	@TempDir
	static Path dir;

	private static SoftHsmCopy token;
	private static File configurationBefore;
	private static Object instanceBefore;

	@BeforeAll
	static void setUp() throws Exception {
		assumeTrue(new File(SoftHsmCopy.MODULE).exists(), "softhsm2 is not installed");
		token = new SoftHsmCopy(dir);
		token.initialize();
		configurationBefore = Config.getConfigurationFile();
		instanceBefore = swapConfiguration(null);
		// Made from the defaults, then read again naming the token's module as the driver.
		Path file = dir.resolve("configuration.xml");
		Config.setConfigurationFile(file.toFile());
		Configuration configuration = Configuration.getInstance();
		Files.writeString(file, Files.readString(file).replace(SoftHsmCopy.MODULE, token.module()));
		configuration.loadSettings();
		assertEquals(List.of(token.module()), configuration.getDriverNames());
	}

	/** The configuration is read once per process; this test reads its own file and puts the old one back. */
	private static Object swapConfiguration(Object instance) throws Exception {
		Field field = Configuration.class.getDeclaredField("instance");
		field.setAccessible(true);
		Object before = field.get(null);
		field.set(null, instance);
		return before;
	}

	@AfterAll
	static void tearDown() throws Exception {
		if (token != null) {
			swapConfiguration(instanceBefore);
			Config.setConfigurationFile(configurationBefore);
		}
	}

	@Test
	@Order(1)
	void cryptoFindsTheCardCertificateAndItsKeyWithThePin() throws Exception {
		signWithTheCard();
	}

	private static void signWithTheCard() throws Exception {
		Crypto crypto = new Crypto(true, false);
		System.setProperty("secret.defaultPIN", "1234");
		try {
			CertificateEntry entry = crypto.getCertificateEntryForCertificate(token.certificate());
			assertNotNull(entry.getTokenInfo());
			PrivateKey key = crypto.getPrivateKey(entry);
			byte[] data = "dane".getBytes(StandardCharsets.UTF_8);
			Signature sign = Signature.getInstance("SHA256withRSA");
			sign.initSign(key);
			sign.update(data);
			Signature verify = Signature.getInstance("SHA256withRSA", "SunRsaSign");
			verify.initVerify(token.certificate());
			verify.update(data);
			assertTrue(verify.verify(sign.sign()));
		} finally {
			System.clearProperty("secret.defaultPIN");
			crypto.destroy();
		}
	}

	/** The panel's clean-up finalizes the module; the next user starts it again. */
	@Test
	@Order(2)
	void cardsPanelListsTheCardCertificatesAndInstallsItsCmsProvider() throws Exception {
		SecurityProvider before = SecurityProvider.getSecurityProvider();
		CardsInfoPanel panel = new CardsInfoPanel();
		panel.initialize();
		try {
			assertEquals(List.of(token.certificate()), panel.getCertificates());
			assertInstanceOf(PKCS11SecurityProvider.class, SecurityProvider.getSecurityProvider());
		} finally {
			panel.finalize(null);
			// TokenInfoItem points log4j at a configuration file that is not there, which would
			// leave later log4j reconfigurations of this test run without one.
			System.clearProperty("log4j.configuration");
		}
		assertSame(before, SecurityProvider.getSecurityProvider());
	}

	/** "Odśwież" finalizes the module and starts it again: the card is listed and signs as before. */
	@Test
	@Order(3)
	void refreshOfTheCardsPanelLeavesTheCardUsable() throws Exception {
		CardsInfoPanel panel = new CardsInfoPanel();
		token.started(panel::initialize);
		try {
			signWithTheCard();
			token.started(() -> button(panel, "Od\u015bwie\u017c").doClick());
			assertEquals(List.of(token.certificate()), panel.getCertificates());
			signWithTheCard();
		} finally {
			panel.finalize(null);
			System.clearProperty("log4j.configuration");
		}
	}

	private static JButton button(Container container, String text) {
		for (Component child : container.getComponents()) {
			if (child instanceof JButton && text.equals(((JButton) child).getText())) {
				return (JButton) child;
			}
			if (child instanceof Container) {
				JButton found = button((Container) child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
