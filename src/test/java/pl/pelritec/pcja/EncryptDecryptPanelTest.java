/*
 * Runs the encrypt and decrypt panels in a real frame and drives them from the test thread as a
 * user would: clicks are posted to the event thread, and the dialogs, file chooser and table rows
 * they produce are found by polling all windows every 100 ms. Each test makes its own data,
 * certificates and, where needed, a SoftHSM2 token in its temporary directory, and checks the
 * written files by decrypting or verifying them with library code outside the panels. Private
 * fields such as buttons and tables are reached by reflection. Each test points the configuration
 * at its own file, and every window is disposed after it.
 */
package pl.pelritec.pcja;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.configuration2.XMLConfiguration;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.OriginatorInfoGenerator;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.openide.awt.DropDownButtonFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.pelritec.pcja.configuration.Configuration;
import pl.pelritec.pcja.gui.DecryptPanel;
import pl.pelritec.pcja.gui.EncryptPanel;
import pl.pelritec.procertum.util.EnvelopeUtils;
import pl.pelritec.procertum.xmlenc.UniXMLEncFactory;
import pl.pelritec.swing.Dialogs;
import standin.SoftHsmCopy;

/**
 * The Encrypt and Decrypt tabs under Xvfb, driven as a user drives them: the recipient comes from a
 * certificate file in the recipients dialog; an XML and a CMS envelope are opened with the key of a
 * SoftHSM2 token after its PIN is typed into the PIN dialog once. Decryption goes first, as when a
 * user decrypts and then encrypts: the card's provider must not take over encryption for other keys.
 */
@Timeout(value = 120, unit = TimeUnit.SECONDS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EncryptDecryptPanelTest {
	/**
	 * A non-static field, so each test gets a fresh directory and files such as umowa.txt or
	 * odbiorca.cer never carry over between tests.
	 */
	@TempDir
	Path dir;

	/**
	 * Kept so close() can put back the configuration file that was in use before the test.
	 */
	private File previousConfiguration;
	/**
	 * Obtained after the file is switched; card() and the sign-and-encrypt test change it further.
	 */
	private Configuration conf;
	private JFrame frame;

	@BeforeEach
	void window() throws Exception {
		previousConfiguration = Config.getConfigurationFile();
		// Must come before getInstance so the configuration is read from and saved to this test's
		// file.
		Config.setConfigurationFile(dir.resolve("conf.xml").toFile());
		conf = Configuration.getInstance();
		// Every test starts from the inclusive envelope type; the first encryption test reads the
		// result back as a single .xnv stream.
		conf.setEnvelopeType(EnvelopeUtils.EnvelopeType.INCLUSIVE);
		// Installed before any panel is built, so the components take the configured theme.
		SmartSign.installLookAndFeel(conf.getTheme());
	}

	@AfterEach
	void close() throws Exception {
		// Runs on the event thread and disposes every window, including dialogs a failing test
		// left open.
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows()) {
				window.dispose();
			}
		});
		Config.setConfigurationFile(previousConfiguration);
	}

	/** The panel in a window that parents the dialogs, as the main window does. */
	private <T extends JComponent> T show(T panel) throws Exception {
		// invokeAndWait makes sure the frame is shown before the test starts using the panel.
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame();
			// Dialogs opened by the panels get this frame as their parent.
			Dialogs.getInstance().setGlobalParent(frame);
			frame.add(panel);
			frame.setSize(1100, 700);
			frame.setVisible(true);
		});
		return panel;
	}

	@Test
	@Order(2)
	void encryptsForARecipientTakenFromACertificateFile() throws Exception {
		KeyPair pair = rsa();
		X509Certificate recipient = certificate(pair, "CN=Odbiorca Testowy,O=Test,C=PL");
		File certFile = dir.resolve("odbiorca.cer").toFile();
		// Written DER-encoded, the form the recipients dialog loads through its file button.
		Files.write(certFile.toPath(), recipient.getEncoded());
		File data = data("umowa.txt");

		EncryptPanel panel = show(new EncryptPanel());
		// Rows may arrive after a progress dialog, so the test waits for the row count instead of
		// checking at once.
		panel.addFiles(data);
		waitForRows(panel, 1);
		encryptFor(panel, certFile);
		// The statistics dialog marks the end of encryption; it is disposed before the output is
		// checked.
		Window stats = window("EncryptingStatsDialog");
		SwingUtilities.invokeAndWait(stats::dispose);

		// The envelope is written beside the input, with .xnv appended to its full name.
		File envelope = new File(data.getPath() + ".xnv");
		assertTrue(envelope.isFile(), "no envelope " + envelope);
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(envelope)) {
			// Opened with the recipient's private key held in memory, independently of the panel's
			// own code.
			UniXMLEncFactory.getInstance().decryptBinary(in, pair.getPrivate(), plain);
		}
		assertArrayEquals(Files.readAllBytes(data.toPath()), plain.toByteArray());
	}

	/** Encrypting again over an existing envelope and answering "Anuluj" keeps that envelope. */
	@Test
	@Order(4)
	void cancelAtAnExistingEnvelopeKeepsIt() throws Exception {
		File certFile = dir.resolve("odbiorca.cer").toFile();
		// A fresh key pair is enough here, since this envelope is never opened.
		Files.write(certFile.toPath(), certificate(rsa(), "CN=Odbiorca Testowy,O=Test,C=PL").getEncoded());
		File data = data("umowa.txt");
		File envelope = new File(data.getPath() + ".xnv");
		// Placeholder content, so the test can tell whether the file was replaced.
		Files.writeString(envelope.toPath(), "earlier envelope");

		EncryptPanel panel = show(new EncryptPanel());
		panel.addFiles(data);
		waitForRows(panel, 1);
		encryptFor(panel, certFile);
		Window question = window("OverrideEnvelopeDialog");
		SwingUtilities.invokeAndWait(() -> button(question, "Anuluj").doClick());
		// After cancelling, a plain JDialog reports it and must be closed with OK before the
		// check.
		Window cancelled = window("JDialog");
		SwingUtilities.invokeAndWait(() -> button(cancelled, "OK").doClick());

		assertTrue(envelope.isFile(), "the envelope is gone");
		// Byte-for-byte equality shows the earlier envelope was neither rewritten nor removed.
		assertArrayEquals("earlier envelope".getBytes(), Files.readAllBytes(envelope.toPath()));
	}

	/** Presses "Zaszyfruj" and takes the recipient from the certificate file in the recipients dialog. */
	private void encryptFor(EncryptPanel panel, File certFile) throws Exception {
		// invokeLater rather than invokeAndWait: the click opens a modal dialog, and the test
		// thread must stay free to find and drive it.
		SwingUtilities.invokeLater(((JButton) field(panel, "encryptButton"))::doClick);

		Window recipients = window("MultiCertificateSelectionDialog");
		// Posted the same way, because the chooser it opens is modal too.
		SwingUtilities.invokeLater(() -> button(recipients, "Dodaj z pliku...").doClick());
		// Searched across every showing window, so the chooser is found whichever window holds it.
		JFileChooser chooser = waitFor(() -> {
			for (Window w : Window.getWindows()) {
				List<JFileChooser> found = components(w, JFileChooser.class);
				if (w.isShowing() && !found.isEmpty()) {
					return found.get(0);
				}
			}
			return null;
		});
		// approveSelection on the event thread closes the chooser with the certificate file, as
		// pressing Open would.
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(certFile);
			chooser.approveSelection();
		});
		SwingUtilities.invokeAndWait(() -> button(recipients, "OK").doClick());
	}

	@Test
	@Order(1)
	void decryptsWithTheKeyOfTheCard() throws Exception {
		// Skips the test when the SoftHSM2 module is absent and makes the token the
		// configuration's driver.
		SoftHsmCopy token = card();

		File data = data("raport.txt");
		// Envelopes go into a subdirectory so the decrypted files expected beside them do not
		// collide with the source data.
		File envelope = dir.resolve("koperty").resolve("raport.txt.xnv").toFile();
		envelope.getParentFile().mkdir();
		try (InputStream in = new FileInputStream(data); var out = Files.newOutputStream(envelope.toPath())) {
			// The XML envelope is made for the token's certificate, so only the card's key opens
			// it.
			UniXMLEncFactory.getInstance().encryptBinary(in, List.of(token.certificate()), out);
		}

		// and a CMS envelope, which carries the recipient's certificate among the originator's
		CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
		generator.setOriginatorInfo(new OriginatorInfoGenerator(new X509CertificateHolder(token.certificate().getEncoded())).generate());
		generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(token.certificate()));
		// The decrypted name drops the .env suffix, so raport.pdf.env is expected to become
		// raport.pdf.
		File cmsEnvelope = new File(envelope.getParentFile(), "raport.pdf.env");
		Files.write(cmsEnvelope.toPath(), generator.generate(new CMSProcessableFile(data),
			new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build()).getEncoded());

		DecryptPanel panel = show(new DecryptPanel());
		// Two envelopes of different formats, so the table must show two rows before decrypting.
		panel.addFiles(envelope, cmsEnvelope);
		waitForRows(panel, 2);
		SwingUtilities.invokeLater(((JButton) field(panel, "decryptButton"))::doClick);

		// One PIN entry has to serve both envelopes; the PIN field and OK button are reached as
		// private fields.
		Window pin = window("EnterPinDialog");
		SwingUtilities.invokeAndWait(() -> {
			((JPasswordField) field(pin, "pinField")).setText("1234");
			((JButton) field(pin, "okButton")).doClick();
		});
		Window stats = window("DecryptingStatsDialog");
		SwingUtilities.invokeAndWait(stats::dispose);

		// Each output lies beside its envelope with the last suffix removed: raport.txt.xnv
		// becomes raport.txt.
		File decrypted = new File(envelope.getParentFile(), "raport.txt");
		assertTrue(decrypted.isFile(), "no decrypted file " + decrypted);
		assertArrayEquals(Files.readAllBytes(data.toPath()), Files.readAllBytes(decrypted.toPath()));
		assertArrayEquals(Files.readAllBytes(data.toPath()), Files.readAllBytes(new File(envelope.getParentFile(), "raport.pdf").toPath()));
	}

	/**
	 * "Podpisz i zaszyfruj" from the encrypt button's drop-down, switched on as -signencrypt does:
	 * the card signs, its certificate (listed from the card in the recipients dialog) is the
	 * recipient, and the external envelope opens with the card's key to an enveloping XAdES.
	 */
	@Test
	@Order(3)
	void signsAndEncryptsWithTheCard() throws Exception {
		SoftHsmCopy token = card();
		// Lets the recipients dialog list certificates read from the card.
		conf.setLoadCertificatesFromCardToEncrypt(true);
		conf.setShowQualifiedWhenSigningSelected(false);
		File data = data("umowa.txt");

		// The switch is on only while this panel is built and is turned off again in finally, so
		// no other panel sees it.
		Config.setSignWithEncryptionEnabled(true);
		EncryptPanel panel;
		try {
			panel = show(new EncryptPanel());
		} finally {
			Config.setSignWithEncryptionEnabled(false);
		}
		panel.addFiles(data);
		waitForRows(panel, 1);
		// The drop-down menu hangs on the encrypt button as a client property set by
		// DropDownButtonFactory.
		JPopupMenu menu = (JPopupMenu) ((JButton) field(panel, "encryptButton")).getClientProperty(DropDownButtonFactory.PROP_DROP_DOWN_MENU);
		// Posted with invokeLater because the menu item leads to modal dialogs.
		SwingUtilities.invokeLater(() -> button(menu, "Podpisz i zaszyfruj").doClick());

		Window signer = window("CertificateSelectionDialog");
		JTable certificates = components(signer, JTable.class).get(0);
		SwingUtilities.invokeAndWait(() -> {
			// a double click approves the certificate
			certificates.setRowSelectionInterval(0, 0);
			// A MOUSE_CLICKED event with click count 2 at (5, 5) with the first button, dispatched
			// after row 0 is selected.
			certificates.dispatchEvent(new MouseEvent(certificates, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1));
		});
		Window pin = window("EnterPinDialog");
		SwingUtilities.invokeAndWait(() -> {
			((JPasswordField) field(pin, "pinField")).setText("1234");
			((JButton) field(pin, "okButton")).doClick();
		});
		Window recipients = window("MultiCertificateSelectionDialog");
		SwingUtilities.invokeAndWait(() -> {
			// Row 0 is the card's certificate; Dodaj adds it as recipient and OK confirms the
			// list.
			components(recipients, JTable.class).get(0).setRowSelectionInterval(0, 0);
			button(recipients, "Dodaj").doClick();
			button(recipients, "OK").doClick();
		});
		Window stats = window("EncryptingStatsDialog");
		SwingUtilities.invokeAndWait(stats::dispose);

		// Only the encrypted form of the signature may be left beside the input.
		assertFalse(new File(data.getPath() + ".xades").exists());
		// the card's key, through a provider of the test's own
		Provider provider = Security.getProvider("SunPKCS11").configure("--name=EncryptAndSign\nlibrary=" + token.module());
		KeyStore card = KeyStore.getInstance("PKCS11", provider);
		// Logs in to the token with its PIN, so the key can be fetched below with a null password.
		card.load(null, "1234".toCharArray());
		ByteArrayOutputStream signature = new ByteArrayOutputStream();
		// Registered only for the decryption and removed in finally, so it does not stay installed
		// for later tests.
		Security.addProvider(provider);
		try (InputStream envelope = new FileInputStream(data.getPath() + ".xades.xnv"); InputStream cryptogram = new FileInputStream(data.getPath() + ".xades.xnc")) {
			// The external envelope is two files, the .xnv envelope and the .xnc cryptogram; the
			// key is that of the token's first alias.
			UniXMLEncFactory.getInstance().decryptBinary(envelope, cryptogram, (PrivateKey) card.getKey(card.aliases().nextElement(), null), signature);
		} finally {
			Security.removeProvider(provider.getName());
		}
		// an enveloping XAdES of the file, made with the card's key
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document xades = factory.newDocumentBuilder().parse(new ByteArrayInputStream(signature.toByteArray()));
		DOMValidateContext context = new DOMValidateContext(token.certificate().getPublicKey(), xades.getDocumentElement());
		// Every element with an Id attribute has it registered as an XML ID, so same-document
		// references by Id resolve during validation.
		NodeList nodes = xades.getElementsByTagNameNS("*", "*");
		for (int i = 0; i < nodes.getLength(); i++) {
			if (((Element) nodes.item(i)).hasAttribute("Id")) {
				context.setIdAttributeNS((Element) nodes.item(i), null, "Id");
			}
		}
		assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
		// The first ds:Object holds the file's bytes in base64; the MIME decoder accepts the line
		// breaks it may contain.
		Node content = xades.getElementsByTagNameNS(XMLSignature.XMLNS, "Object").item(0);
		assertArrayEquals(Files.readAllBytes(data.toPath()), Base64.getMimeDecoder().decode(content.getTextContent()));
	}

	private File data(String name) throws Exception {
		// 70,000 bytes from the fixed seed 7, so every call writes the same content.
		byte[] content = new byte[70_000];
		new Random(7).nextBytes(content);
		File file = dir.resolve(name).toFile();
		Files.write(file.toPath(), content);
		return file;
	}

	private static KeyPair rsa() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	private static X509Certificate certificate(KeyPair pair, String subject) throws Exception {
		X500Name name = new X500Name(subject);
		Date now = new Date();
		// Self-signed: issuer and subject are the same name, serial 2, valid for one day
		// (86,400,000 ms), with a critical keyEncipherment key usage.
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.TWO,
			now, new Date(now.getTime() + 86_400_000L), name, pair.getPublic())
			.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyEncipherment))
			.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
	}

	/** A SoftHSM2 token of the test's own, named as the configuration's only PKCS#11 driver. */
	private SoftHsmCopy card() throws Exception {
		assumeTrue(new File(SoftHsmCopy.MODULE).exists(), "softhsm2 is not installed");
		// createDirectory fails if the directory already exists, so card() can run once per test.
		SoftHsmCopy token = new SoftHsmCopy(Files.createDirectory(dir.resolve("token")));
		token.initialize();
		((XMLConfiguration) field(conf, "conf")).setProperty("drivers.linux.name", token.module());
		conf.setPkcs11Enabled(true);
		return token;
	}

	private void waitForRows(JComponent panel, int rows) throws Exception {
		JTable table = (JTable) field(panel, "filesTable");
		// Ready means exactly the expected row count and no progress dialog still showing.
		waitFor(() -> table.getRowCount() == rows && !anyShowing("MultiInfoProgressDialog") ? table : null);
	}

	private static boolean anyShowing(String className) {
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && w.getClass().getSimpleName().equals(className)) {
				return true;
			}
		}
		return false;
	}

	/** The showing window of that class, once it appears. */
	private static Window window(String className) throws Exception {
		return waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w.getClass().getSimpleName().equals(className)) {
					return w;
				}
			}
			return null;
		});
	}

	private interface Probe<T> {
		T get() throws Exception;
	}

	/**
	 * Polls every 100 ms with no limit of its own; the class-level 120-second timeout ends a wait
	 * for something that never appears.
	 */
	private static <T> T waitFor(Probe<T> probe) throws Exception {
		while (true) {
			T found = probe.get();
			if (found != null) {
				return found;
			}
			Thread.sleep(100);
		}
	}

	/**
	 * Returns the first match in depth-first order, comparing the exact text, and fails the test
	 * when none matches.
	 */
	private static AbstractButton button(Container container, String text) {
		for (AbstractButton b : components(container, AbstractButton.class)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/**
	 * Depth-first over all descendants; a component that matches and is itself a container is both
	 * added and searched.
	 */
	private static <T> List<T> components(Container container, Class<T> type) {
		List<T> found = new java.util.ArrayList<>();
		for (java.awt.Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(components((Container) c, type));
			}
		}
		return found;
	}

	private static Object field(Object owner, String name) {
		// Walks up the superclasses because getDeclaredField sees only fields declared by that
		// exact class.
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				// the field is declared further up
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}
}
