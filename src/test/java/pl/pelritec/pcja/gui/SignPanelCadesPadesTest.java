/*
 * Signs files through the program's own main window and Sign tab, using a SoftHSM2 token as the
 * card. start runs once: it creates and initializes a token, starts StandInServices, stores the
 * signer key and chain on the token through SunPKCS11, trusts the root under QCA-TSL, writes
 * settings to a temporary configuration and opens a SmartSign frame; stop undoes most of this.
 * Each test sets its options in the shared Configuration, writes its files into the shared
 * temporary directory and calls signThroughPanel, which polls the showing dialogs every 300 ms and
 * answers each kind. The output is then checked with BouncyCastle or PDFBox and with the program's
 * own engines.
 */
package pl.pelritec.pcja.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.esf.SignerLocation;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import pl.fenteto.procertum.pdf.gui.ImagePanel;
import pl.fenteto.procertum.pdf.gui.PdfViewDialog;
import pl.pelritec.pcja.Config;
import pl.pelritec.pcja.SmartSign;
import pl.pelritec.pcja.configuration.Configuration;
import pl.pelritec.pcja.gui.components.PDFSignatureProductionPlace;
import pl.pelritec.pcja.gui.components.SigningStatsDialog;
import pl.pelritec.procertum.dialogs.CertificateSelectionDialog;
import pl.pelritec.procertum.dialogs.EnterPinDialog;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.pdf.UniPDFFactory;
import pl.pelritec.procertum.util.SignatureUtils;
import standin.SoftHsmCopy;
import standin.StandInServices;
import standin.TestPki;

/**
 * Signing CAdES and PAdES from the Sign tab as a user does: a file is added, Sign pressed, the
 * card certificate of a SoftHSM2 token chosen and its PIN entered; the dialogs are answered by a
 * thread that watches the open windows.
 */
@Timeout(180)
class SignPanelCadesPadesTest {

	@TempDir
	static Path dir;
	private static SoftHsmCopy token;
	/**
	 * Each produced signature is verified against this certificate's public key.
	 */
	private static X509Certificate signerCertificate;
	private static StandInServices services;
	private static Configuration conf;
	/**
	 * Found once in start and reused by every test; signThroughPanel empties its file list before
	 * each run.
	 */
	private static SignPanel panel;
	private static JFrame frame;

	@BeforeAll
	static void start() throws Exception {
		// assumeTrue aborts the class as skipped, not failed, when the module is absent; the
		// fields then stay null, which stop checks for.
		assumeTrue(new File(SoftHsmCopy.MODULE).exists(), "softhsm2 is not installed");
		Files.createDirectory(dir.resolve("token"));
		token = new SoftHsmCopy(dir.resolve("token"));
		token.initialize();
		services = StandInServices.start(dir.resolve("pki"), 0, 0);
		// the card gets the stand-in PKI's qualified signer, as the stand-in services load it
		signerCertificate = services.pki().certificate(TestPki.SIGNER);
		X509Certificate root = services.pki().certificate(TestPki.ROOT);
		// SunPKCS11's configure takes inline configuration text when it starts with --, and
		// slotListIndex=0 selects the token's first slot.
		KeyStore card = KeyStore.getInstance("PKCS11",
			Security.getProvider("SunPKCS11").configure("--name=Card\nlibrary=" + token.module() + "\nslotListIndex=0\n"));
		// load logs in with the PIN 1234, the same PIN signThroughPanel later types into the PIN
		// dialog.
		card.load(null, "1234".toCharArray());
		// The entry's alias is the text signThroughPanel searches for in the certificate selection
		// table, and the chain stored with the key holds the signer and the root.
		card.setKeyEntry("Jan Testowy", services.pki().key(TestPki.SIGNER), "1234".toCharArray(), new Certificate[] {signerCertificate, root});
		// the trusted list's place: the stand-in root is trusted
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		// load(null, null) creates an empty in-memory store.
		trusted.load(null, null);
		trusted.setCertificateEntry("root", root);
		// The store name matters: VerifyTabTest removes a store by this same name when it cleans
		// up.
		UniCertificateStoreManagerFactory.getInstance().addCertificateStore(trusted, "QCA-TSL", true);
		Config.setConfigurationFile(dir.resolve("conf.xml").toFile());
		conf = Configuration.getInstance();
		// Reflection reads the field conf, the XMLConfiguration behind Configuration, so the
		// token's module can be put under drivers.linux.name.
		Field field = Configuration.class.getDeclaredField("conf");
		field.setAccessible(true);
		((XMLConfiguration) field.get(conf)).setProperty("drivers.linux.name", token.module());
		// PKCS#11 is enabled, while the sign reason prompt and the certificate status check are
		// switched off, before any signing starts.
		conf.setPkcs11Enabled(true);
		conf.setAskForSignReason(false);
		conf.setCheckValidCertificateStatus(false);
		// Time-stamps for the CAdES-T test come from the services' /tsa endpoint.
		conf.setTimestampTsaAddress(services.baseUrl() + "/tsa");
		// Both flags are set before the frame is built: closing the frame in stop must not end the
		// JVM, and the About entry is disabled for the run.
		Config.setSystemExitAfterCloseEnabled(false);
		Config.setAboutEnabled(false);
		// the program's look and feel, installed as its start does (the panels' painters read its theme)
		SmartSign.installLookAndFeel(Configuration.Theme.DEFAULT);
		SwingUtilities.invokeAndWait(() -> {
			// The frame is created and shown on the event thread, and find takes the first
			// SignPanel below its content pane.
			frame = new SmartSign(conf);
			frame.setVisible(true);
			panel = (SignPanel) find(frame.getContentPane(), c -> c instanceof SignPanel);
		});
	}

	@AfterAll
	static void stop() throws Exception {
		// Each step checks for null because start may have ended early, at the assumption or on an
		// error.
		if (services != null) {
			services.stop();
		}
		if (frame != null) {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
		// The configuration file is reset to null, not to whatever was set before start.
		Config.setConfigurationFile(null);
		Config.setAboutEnabled(true);
		// the card's provider stays installed after the run; later tests must not get its ciphers
		for (java.security.Provider p : Security.getProviders()) {
			// getProviders returns an array, so removing providers inside the loop does not
			// disturb the iteration.
			if (p instanceof iaik.pkcs.pkcs11.provider.IAIKPkcs11) {
				Security.removeProvider(p.getName());
			}
		}
	}

	/**
	 * Depth-first search that returns the first matching descendant, or null; callers cast and use
	 * the result directly.
	 */
	private static Component find(Container c, Predicate<Component> p) {
		for (Component child : c.getComponents()) {
			if (p.test(child)) {
				return child;
			}
			if (child instanceof Container) {
				Component found = find((Container) child, p);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Finds the first button below c whose text equals the given text exactly and clicks it on the
	 * calling thread.
	 */
	private static void click(Container c, String text) {
		((AbstractButton) find(c, b -> b instanceof AbstractButton && text.equals(((AbstractButton) b).getText()))).doClick();
	}

	/**
	 * Adds the file, presses Sign and answers the dialogs until the statistics show; a message box
	 * on the way is an error. With visible set, a rectangle is dragged on the PDF page.
	 */
	private static void signThroughPanel(boolean visible, File... files) throws Exception {
		// Messages from any other dialog holding a JOptionPane are collected here and reported
		// together by the assertion at the end.
		List<String> errors = new ArrayList<>();
		// the list is emptied first (Remove all runs as a queued task)
		SwingUtilities.invokeAndWait(() -> ((AbstractButton) find(panel, b -> "removeAllButton".equals(b.getName()))).doClick());
		// Adding the files and clicking happen in one event-thread task; the Sign button is found
		// by its name and then clicked through its text, so click presses the first button
		// carrying that same text.
		SwingUtilities.invokeAndWait(() -> {
			panel.addFiles(files);
			click(panel, ((AbstractButton) find(panel, b -> "green_signButton".equals(b.getName()))).getText());
		});
		// The run gets 40 seconds, polled every 300 ms, and stops as soon as a pass sets finished.
		long end = System.currentTimeMillis() + 40_000;
		boolean done = false;
		while (!done && System.currentTimeMillis() < end) {
			Thread.sleep(300);
			// A one-element array carries the result out of the event-thread lambda, which cannot
			// assign the local done.
			boolean[] finished = new boolean[1];
			// Windows are inspected and answered on the event thread, where Swing components are
			// meant to be touched.
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					if (!w.isShowing() || !(w instanceof Dialog)) {
						continue;
					}
					Dialog d = (Dialog) w;
					if (d instanceof CertificateSelectionDialog) {
						JTable table = (JTable) find(d, c -> c instanceof JTable);
						// r keeps the last row that has any cell containing the alias; -1 means
						// the row is not there yet, and the dialog is left for a later pass.
						int r = -1;
						for (int i = 0; i < table.getRowCount(); i++) {
							for (int j = 0; j < table.getColumnCount(); j++) {
								if (String.valueOf(table.getValueAt(i, j)).contains("Jan Testowy")) {
									r = i;
								}
							}
						}
						if (r >= 0) {
							// the user clicks the certificate's row, then OK
							table.setRowSelectionInterval(r, r);
							java.awt.Rectangle row = table.getCellRect(r, 0, true);
							// A MOUSE_CLICKED event 5 pixels inside the row's first cell is
							// dispatched after selecting the row, matching the two things a user's
							// click produces.
							table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, row.x + 5, row.y + 5, 1, false));
							click(d, "OK");
						}
					} else if (d instanceof EnterPinDialog) {
						((JPasswordField) find(d, c -> c instanceof JPasswordField)).setText("1234");
						click(d, "OK");
					} else if (d instanceof PdfViewDialog) {
						if (visible) {
							ImagePanel image = (ImagePanel) find(d, c -> c instanceof ImagePanel);
							image.mousePressed(new MouseEvent(image, MouseEvent.MOUSE_PRESSED, 0, 0, 40, 40, 1, false));
							image.mouseDragged(new MouseEvent(image, MouseEvent.MOUSE_DRAGGED, 0, 0, 200, 120, 1, false));
							image.mouseReleased(new MouseEvent(image, MouseEvent.MOUSE_RELEASED, 0, 0, 200, 120, 1, false));
						}
						click(d, "Zatwierdź");
					} else if (d instanceof SigningStatsDialog) {
						d.setVisible(false);
						finished[0] = true;
					} else {
						// Any other showing dialog counts only if it contains a JOptionPane; its
						// message is recorded as an error and the run ends, and dialogs without
						// one are left alone.
						JOptionPane pane = (JOptionPane) find(d, c -> c instanceof JOptionPane);
						if (pane != null) {
							errors.add(String.valueOf(pane.getMessage()));
							d.setVisible(false);
							finished[0] = true;
						}
					}
				}
			});
			done = finished[0];
		}
		// Errors are checked first, so a message box reports its own text rather than only the
		// missing statistics.
		assertTrue(errors.isEmpty(), errors.toString());
		assertTrue(done, "the statistics of the run never showed");
	}

	/** CAdES-T, attached: file.sig holds the content, a signature of the card's key and a time-stamp of the stand-in TSA. */
	@Test
	void cadesAttachedWithTimestamp() throws Exception {
		// IMPLICIT puts the content inside the signature and T adds a signature time-stamp, both
		// of which the assertions below look for.
		conf.setSelectedSigType(SignatureUtils.SignFormat.ETSI);
		conf.setSigContentType(SignatureUtils.SignType.IMPLICIT);
		conf.setSignSelectedVerifyType(SignatureUtils.VerifyType.T);
		File data = dir.resolve("umowa.txt").toFile();
		Files.writeString(data.toPath(), "Treść umowy do podpisu", StandardCharsets.UTF_8);

		signThroughPanel(false, data);

		File sig = new File(data.getPath() + ".sig");
		assertTrue(sig.isFile(), "no " + sig);
		// The signed content is read back from the .sig file alone, which shows the signature is
		// attached.
		CMSSignedData cms = new CMSSignedData(Files.readAllBytes(sig.toPath()));
		assertEquals("Treść umowy do podpisu", new String((byte[]) cms.getSignedContent().getContent(), StandardCharsets.UTF_8));
		// Only the first signer is checked; the engine count below expects exactly one signature.
		SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signerCertificate)));
		// The time-stamp token sits among the unsigned attributes, since it is added over the
		// finished signature value.
		assertNotNull(signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
		try (InputStream in = new FileInputStream(sig)) {
			assertEquals(1, UniETSIFactory.getInstance().getSignatures(in).size());
		}
		// and the engine finds the signature sound over the file's content
		try (InputStream in = new FileInputStream(sig); InputStream content = new FileInputStream(data)) {
			// validate is given the data file as content as well; the test passes as long as it
			// does not throw.
			UniETSIFactory.getInstance().validate(in, content);
		}
	}

	/** A PDF, then a text file as CAdES in the same run, with only a city as the production place: the CAdES keeps its signing time, content hint and city. */
	@Test
	void cadesAfterPdfWithOnlyACity() throws Exception {
		conf.setSelectedSigType(SignatureUtils.SignFormat.ETSI);
		conf.setSigContentType(SignatureUtils.SignType.IMPLICIT);
		conf.setSignSelectedVerifyType(SignatureUtils.VerifyType.BES);
		conf.setPdfSignAllowed(true);
		// Only the city is given and the other three parts are null; the place is reset in the
		// finally block because conf is shared with the other tests.
		conf.setPDFSignatureProductionPlace(new PDFSignatureProductionPlace(null, "Warszawa", null, null));
		File pdf = dir.resolve("zamowienie.pdf").toFile();
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.save(pdf);
		}
		File data = dir.resolve("notatka.txt").toFile();
		Files.writeString(data.toPath(), "Notatka do zamówienia", StandardCharsets.UTF_8);
		try {
			// Both files go through one run with the PDF first, so the CAdES signature is made
			// after a PAdES one in the same run.
			signThroughPanel(false, pdf, data);
		} finally {
			conf.setPDFSignatureProductionPlace(null);
		}

		// The PDF result is not checked here; only notatka.txt.sig is read.
		File sig = new File(data.getPath() + ".sig");
		SignerInformation signer = new CMSSignedData(Files.readAllBytes(sig.toPath())).getSignerInfos().getSigners().iterator().next();
		assertNotNull(signer.getSignedAttributes().get(CMSAttributes.signingTime));
		assertNotNull(signer.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_contentHint));
		// The locality of the first SignerLocation value must be the city set above.
		assertEquals("Warszawa", SignerLocation.getInstance(signer.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_ets_signerLocation)
			.getAttrValues().getObjectAt(0)).getLocality().getString());
		try (InputStream in = new FileInputStream(sig)) {
			// Null content is passed because the signature was made IMPLICIT and carries its data.
			UniETSIFactory.getInstance().validate(in, null);
		}
	}

	/** PAdES with a visible signature drawn on the page: the PDF is signed in place. */
	@Test
	void padesVisible() throws Exception {
		conf.setSignSelectedVerifyType(SignatureUtils.VerifyType.BES);
		conf.setPdfSignAllowed(true);
		// Visualization is switched on, and signThroughPanel is called with true below so that a
		// rectangle is drawn when the page dialog appears.
		conf.setPdfVisualizationEnabled(true);
		File pdf = dir.resolve("faktura.pdf").toFile();
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage();
			doc.addPage(page);
			try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
				text.beginText();
				text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
				text.newLineAtOffset(72, 700);
				text.showText("Faktura 1/2026");
				text.endText();
			}
			doc.save(pdf);
		}

		signThroughPanel(true, pdf);

		// The PDF is read again from the same path, since the panel signs it in place.
		byte[] signed = Files.readAllBytes(pdf.toPath());
		try (PDDocument doc = Loader.loadPDF(signed)) {
			PDSignature signature = doc.getLastSignatureDictionary();
			assertNotNull(signature, "the PDF holds no signature");
			assertEquals("ETSI.CAdES.detached", signature.getSubFilter());
			// getSignedContent extracts the bytes covered by the ByteRange and getContents the CMS
			// data, so BouncyCastle verifies the detached signature over exactly those bytes.
			CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(signed)),
				signature.getContents(signed));
			SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
			assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signerCertificate)));
			PDSignatureField field = doc.getSignatureFields().get(0);
			// A widget with positive width shows that the drawn rectangle reached the signature
			// field.
			assertTrue(field.getWidgets().get(0).getRectangle().getWidth() > 0, "the signature is not visible");
		}
		try (InputStream in = new FileInputStream(pdf)) {
			assertEquals(1, UniPDFFactory.getInstance().getSignatures(in).size());
		}
		try (InputStream in = new FileInputStream(pdf)) {
			// The program's PDF engine must also accept the signature, and the count above expects
			// exactly one.
			UniPDFFactory.getInstance().validate(in);
		}
	}
}
