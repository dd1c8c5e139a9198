package pl.pelritec.pcja.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pl.pelritec.pcja.Config;
import pl.pelritec.pcja.SmartSign;
import pl.pelritec.pcja.configuration.Configuration;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.tsl.UniTSL;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.xades.SignatureType;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.table.SignTableModel;
import standin.SoftHsmCopy;
import standin.StandInServices;
import standin.TestPki;

/**
 * Signing from the Sign tab as the user does it with the default settings (XAdES BES, external):
 * add a file, press Sign, pick the card certificate of the stand-in signer, type the PIN. The card
 * is a SoftHSM2 token of the test's own holding the signer's key; dialogs are answered by a watcher.
 */
@Timeout(180)
class SignPanelXadesTest {

    @TempDir
    static Path dir;
    static StandInServices services;
    static Configuration previousConf;
    static File previousFile;
    static String previousHome;
    static JFrame frame;
    static SignPanel panel;
    /** The answer to the existing signature's dialog: "Nadpisz" and "Zastąp" instead of "Dodaj". */
    static volatile boolean override;

    @BeforeAll
    static void start() throws Exception {
        assumeTrue(new File(SoftHsmCopy.MODULE).exists(), "softhsm2 is not installed");
        services = StandInServices.start(dir.resolve("pki"), 0, 0);
        UniTSL.registerQualified(new URL(services.baseUrl() + "/tsl.xml"));

        // the card: a token of its own, with the signer's key and certificate put on it
        Path hsm = Files.createDirectory(dir.resolve("hsm"));
        SoftHsmCopy token = new SoftHsmCopy(hsm);
        X509Certificate signer = services.pki().certificate(TestPki.SIGNER);
        Path key = Files.writeString(hsm.resolve("jan.pem"), "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(services.pki().key(TestPki.SIGNER).getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        Path cert = Files.write(hsm.resolve("jan.der"), signer.getEncoded());
        run(hsm, "softhsm2-util", "--import", key.toString(), "--token", SoftHsmCopy.LABEL, "--label", "jan", "--id", "02", "--pin", "1234");
        run(hsm, "pkcs11-tool", "--module", SoftHsmCopy.MODULE, "--token-label", SoftHsmCopy.LABEL, "--login", "--pin", "1234",
                "--write-object", cert.toString(), "--type", "cert", "--id", "02", "--label", "jan");
        token.initialize();

        // a fresh configuration naming that card's module, with the history on; the history goes to a home of the test's own
        previousFile = Config.getConfigurationFile();
        File confFile = dir.resolve("conf.xml").toFile();
        Config.setConfigurationFile(confFile);
        Configuration conf = new Configuration();
        String xml = Files.readString(confFile.toPath(), StandardCharsets.UTF_8)
                .replace("<name>/usr/lib/softhsm/libsofthsm2.so</name>", "<name>" + token.module() + "</name>")
                .replaceFirst("(<logsHistory>\\s*<isSelected>)false", "$1true");
        Files.writeString(confFile.toPath(), xml, StandardCharsets.UTF_8);
        conf.loadSettings();
        Field instance = Configuration.class.getDeclaredField("instance");
        instance.setAccessible(true);
        previousConf = (Configuration) instance.get(null);
        instance.set(null, conf);
        previousHome = System.getProperty("user.home");
        System.setProperty("user.home", Files.createDirectory(dir.resolve("home")).toString());
        ((LoggerContext) LogManager.getContext(false)).reconfigure();

        // the program's look and feel, installed as its start does (the panels' painters read its theme)
        SmartSign.installLookAndFeel(Configuration.Theme.DEFAULT);
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame();
            Dialogs.getInstance().setGlobalParent(frame);
            panel = new SignPanel();
            frame.add(panel);
            frame.setSize(1100, 700);
            frame.setVisible(true);
        });
    }

    @AfterAll
    static void stop() throws Exception {
        if (services == null) {
            return;
        }
        if (frame != null) {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
        Field instance = Configuration.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, previousConf);
        Config.setConfigurationFile(previousFile);
        if (previousHome != null) {
            System.setProperty("user.home", previousHome);
            ((LoggerContext) LogManager.getContext(false)).reconfigure();
        }
        UniCertificateStoreManagerFactory.getInstance().removeCertificateStore("QCA-TSL");
        services.stop();
    }

    private static void run(Path hsm, String... command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("SOFTHSM2_CONF", hsm.resolve("softhsm2.conf").toString());
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), String.join(" ", command) + ": " + output);
    }

    private static List<Component> all(Container c, List<Component> out) {
        for (Component child : c.getComponents()) {
            out.add(child);
            if (child instanceof Container) {
                all((Container) child, out);
            }
        }
        return out;
    }

    private static AbstractButton button(Container c, String text) {
        for (Component child : all(c, new ArrayList<>())) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()) && child.isShowing()) {
                return (AbstractButton) child;
            }
        }
        return null;
    }

    /**
     * Adds the file, presses Sign and answers the dialogs: the certificate of "Jan Testowy", the PIN
     * (null cancels) and any message. Gives the counts of the statistics dialog and the messages.
     */
    private static List<String> sign(File file, String pin, List<String> messages) throws Exception {
        SwingUtilities.invokeAndWait(() -> panel.addFiles(file));
        long end = System.currentTimeMillis() + 30_000;
        while (button(panel, "Wszystkie (1)") == null) {
            assertTrue(System.currentTimeMillis() < end, "the file was not added");
            Thread.sleep(200);
        }
        SwingUtilities.invokeAndWait(() -> button(panel, "Podpisz").doClick());
        List<String> stats = new CopyOnWriteArrayList<>();
        List<Window> answered = new ArrayList<>();
        end = System.currentTimeMillis() + 120_000;
        while (stats.isEmpty()) {
            assertTrue(System.currentTimeMillis() < end, "no statistics; messages: " + messages);
            Thread.sleep(300);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && !answered.contains(w)) {
                    JDialog d = (JDialog) w;
                    String name = d.getClass().getSimpleName();
                    if (name.equals("MultiInfoProgressDialog")) {
                        continue;
                    }
                    answered.add(w);
                    SwingUtilities.invokeLater(() -> answer(d, name, pin, stats, messages));
                }
            }
        }
        // the rows are cleared for the next run
        SwingUtilities.invokeAndWait(() -> button(panel, "Wyczyść listę").doClick());
        return stats;
    }

    private static void answer(JDialog d, String name, String pin, List<String> stats, List<String> messages) {
        List<Component> components = all(d.getContentPane(), new ArrayList<>());
        if (name.equals("CertificateSelectionDialog")) {
            for (Component c : components) {
                if (c instanceof JTable) {
                    JTable table = (JTable) c;
                    for (int row = 0; row < table.getRowCount(); row++) {
                        if (String.valueOf(table.getValueAt(row, 0)).contains("Jan Testowy")) {
                            table.setRowSelectionInterval(row, row);
                            // a double click approves the selected certificate
                            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                                    5, table.getCellRect(row, 0, true).y + 5, 2, false, MouseEvent.BUTTON1));
                        }
                    }
                }
            }
        } else if (name.equals("EnterPinDialog")) {
            if (pin == null) {
                button(d, "Anuluj").doClick();
            } else {
                for (Component c : components) {
                    if (c instanceof JPasswordField) {
                        ((JPasswordField) c).setText(pin);
                    }
                }
                button(d, "OK").doClick();
            }
        } else if (name.equals("SignReasonSelectionDialog")) {
            for (Component c : components) {
                if (c instanceof JComboBox) {
                    ((JComboBox<?>) c).getEditor().setItem("Zatwierdzam zlecenie");
                }
            }
            button(d, "OK").doClick();
        } else if (name.equals("SigningStatsDialog")) {
            List<String> counts = new ArrayList<>();
            for (Component c : components) {
                if (c instanceof JTextComponent) {
                    counts.add(((JTextComponent) c).getText());
                }
            }
            button(d, "Zamknij").doClick();
            stats.addAll(counts);
        } else if (name.equals("OverrideSignatureDialog") && (override || button(d, "Dodaj").isEnabled())) {
            button(d, override ? "Nadpisz" : "Dodaj").doClick();
        } else if (override && button(d, "Zastąp") != null) {
            button(d, "Zastąp").doClick();
        } else {
            messages.add(d.getTitle());
            d.dispose();
        }
    }

    /** The default format: a detached XAdES next to the file, made with the card's key, and a history line. */
    @Test
    void signsTheFileWithTheCardCertificate() throws Exception {
        File data = dir.resolve("umowa.txt").toFile();
        Files.writeString(data.toPath(), "Umowa testowa do podpisu.", StandardCharsets.UTF_8);
        List<String> messages = new ArrayList<>();

        assertEquals(List.of("1", "1", "0", "0"), sign(data, "1234", messages), "messages: " + messages);

        File signature = new File(data.getPath() + ".xades");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(signature);
        Element root = document.getDocumentElement();
        assertEquals("Signature", root.getLocalName());
        // the signed properties are referenced by Id
        NodeList nodes = document.getElementsByTagNameNS("*", "*");
        DOMValidateContext context = new DOMValidateContext(services.pki().certificate(TestPki.SIGNER).getPublicKey(), root);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            if (e.hasAttribute("Id")) {
                context.setIdAttributeNS(e, null, "Id");
            }
        }
        // the detached data is read next to the signature
        context.setBaseURI(dir.toUri().toString());
        context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        XMLSignature xmlSignature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
        assertTrue(xmlSignature.validate(context));
        assertEquals("umowa.txt", ((javax.xml.crypto.dsig.Reference) xmlSignature.getSignedInfo().getReferences().get(0)).getURI());

        // the card's provider stays installed after signing: a key for an envelope is still wrapped
        Cipher wrap = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        wrap.init(Cipher.WRAP_MODE, services.pki().certificate(TestPki.SIGNER));
        assertEquals(256, wrap.wrap(new SecretKeySpec(new byte[16], "AES")).length);

        String history = Files.readString(dir.resolve("home/.security-history.log"), StandardCharsets.UTF_8);
        assertTrue(history.contains("| XADES | " + signature.getPath() + " | Jan Testowy | OK"), history);
    }

    /** ENVELOPED asked for a text file falls back to an enveloping XAdES in file.xades; the file stays as it was. */
    @Test
    void envelopedFallbackLeavesTheFileAndWritesXades() throws Exception {
        Configuration conf = Configuration.getInstance();
        conf.setSigContentType(SignatureUtils.SignType.ENVELOPED);
        conf.setEnvelopedSignAllowed(true);
        File data = dir.resolve("plain.txt").toFile();
        Files.writeString(data.toPath(), "Zwykły tekst.", StandardCharsets.UTF_8);
        try {
            assertEquals(List.of("1", "1", "0", "0"), sign(data, "1234", new ArrayList<>()));
        } finally {
            conf.setSigContentType(SignatureUtils.SignType.EXPLICIT);
            conf.setEnvelopedSignAllowed(false);
        }
        assertEquals("Zwykły tekst.", Files.readString(data.toPath(), StandardCharsets.UTF_8));
        try (InputStream in = new FileInputStream(data.getPath() + ".xades")) {
            UniXAdESFactory.getInstance().validate(in);
        }
    }

    /** The reason typed in the reason dialog is signed: an object with its text, a reference to it and the declaration's DataObjectFormat. */
    @Test
    void signReasonGoesIntoTheXades() throws Exception {
        Configuration conf = Configuration.getInstance();
        conf.setAskForSignReason(true);
        File data = dir.resolve("zlecenie.txt").toFile();
        Files.writeString(data.toPath(), "Zlecenie.", StandardCharsets.UTF_8);
        try {
            assertEquals(List.of("1", "1", "0", "0"), sign(data, "1234", new ArrayList<>()));
            // a second signature is added beside the first
            assertEquals(List.of("1", "1", "0", "0"), sign(data, "1234", new ArrayList<>()));
        } finally {
            conf.setAskForSignReason(false);
        }
        File signature = new File(data.getPath() + ".xades");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(signature);
        XPath xpath = XPathFactory.newInstance().newXPath();
        String objectId = xpath.evaluate("//*[local-name()='Object'][.='Zatwierdzam zlecenie']/@Id", document);
        String referenceId = xpath.evaluate("//*[local-name()='Reference'][@URI='#" + objectId + "']/@Id", document);
        // the added signature references its own declaration, not the first signer's
        assertEquals("1", xpath.evaluate("count(//*[local-name()='Reference'][@URI='#" + objectId + "'])", document));
        assertEquals("Deklaracje podpisującego", xpath.evaluate("//*[local-name()='DataObjectFormat'][@ObjectReference='#" + referenceId
                + "']/*[local-name()='ObjectIdentifier']/*[local-name()='Description']", document));
        try (InputStream in = new FileInputStream(signature)) {
            UniXAdESFactory.getInstance().validate(in, dir.toString());
        }
    }

    /** A run stopped at the PIN leaves no empty signature file behind. */
    @Test
    void cancelledPinLeavesNoSignatureFile() throws Exception {
        File data = dir.resolve("aneks.txt").toFile();
        Files.writeString(data.toPath(), "Aneks do umowy.", StandardCharsets.UTF_8);
        List<String> messages = new ArrayList<>();

        assertEquals(List.of("1", "0", "1", "0"), sign(data, null, messages));
        assertEquals(List.of("Operacja anulowana"), messages);
        assertFalse(new File(data.getPath() + ".xades").exists());
    }

    /** "Nadpisz" over a XAdES whose one signature covers two files is refused, and that signature stays as it was. */
    @Test
    void refusedOverrideLeavesTheSignature() throws Exception {
        File first = dir.resolve("m1.txt").toFile();
        File second = dir.resolve("m2.txt").toFile();
        Files.writeString(first.toPath(), "Pierwszy.", StandardCharsets.UTF_8);
        Files.writeString(second.toPath(), "Drugi.", StandardCharsets.UTF_8);
        File signature = new File(first.getPath() + ".xades");
        try (OutputStream out = new FileOutputStream(signature)) {
            UniXAdESFactory.getInstance().signBinary(services.pki().certificate(TestPki.SIGNER), services.pki().key(TestPki.SIGNER),
                    SignatureType.DETACHED, out, first.toURI(), second.toURI());
        }
        byte[] before = Files.readAllBytes(signature.toPath());
        List<String> messages = new ArrayList<>();
        override = true;
        try {
            assertEquals(List.of("1", "0", "1", "0"), sign(first, "1234", messages), "messages: " + messages);
        } finally {
            override = false;
        }
        assertArrayEquals(before, Files.readAllBytes(signature.toPath()), "messages: " + messages);
    }

    /** Enveloped signing of an XML file, then a second signature added ("Dodaj"): both verify. */
    @Test
    void addsASecondEnvelopedSignature() throws Exception {
        File data = dir.resolve("wniosek.xml").toFile();
        Files.writeString(data.toPath(), "<wniosek><kwota>100</kwota></wniosek>", StandardCharsets.UTF_8);
        List<String> messages = new ArrayList<>();
        Configuration conf = Configuration.getInstance();
        SignatureUtils.SignType type = conf.getSigContentType();
        conf.setSigContentType(SignatureUtils.SignType.ENVELOPED);
        conf.setEnvelopedSignAllowed(true);
        try {
            assertEquals(List.of("1", "1", "0", "0"), sign(data, "1234", messages), "messages: " + messages);
            assertEquals(List.of("1", "1", "0", "0"), sign(data, "1234", messages), "messages: " + messages);
        } finally {
            conf.setSigContentType(type);
            conf.setEnvelopedSignAllowed(false);
        }
        UniXAdES xades = UniXAdESFactory.getInstance();
        assertEquals(2, xades.getSignatures(new FileInputStream(data)).size());
        xades.validate(new FileInputStream(data));
    }

    /** A file added while the "Podpisane" filter is on is counted and listed under "Wszystkie". */
    @Test
    void fileAddedUnderTheSignedFilterStaysInTheList() throws Exception {
        File data = dir.resolve("zlecenie.txt").toFile();
        Files.writeString(data.toPath(), "Zlecenie.", StandardCharsets.UTF_8);
        JTable table = (JTable) all(panel, new ArrayList<>()).stream().filter(c -> c instanceof JTable && c.isShowing()).findFirst().get();
        SignTableModel model = (SignTableModel) table.getModel();
        try {
            SwingUtilities.invokeAndWait(() -> button(panel, "Podpisane (0)").doClick());
            long end = System.currentTimeMillis() + 30_000;
            while (model.getAllFilesButtonClicked()) {
                assertTrue(System.currentTimeMillis() < end, "the filter is not on");
                Thread.sleep(200);
            }
            SwingUtilities.invokeAndWait(() -> panel.addFiles(data));
            while (model.getStatusForAllAfterAction() != 1) {
                assertTrue(System.currentTimeMillis() < end, "the file is not counted");
                Thread.sleep(200);
            }
        } finally {
            SwingUtilities.invokeAndWait(() -> button(panel, "Wszystkie (0)").doClick());
        }
        long end = System.currentTimeMillis() + 30_000;
        while (table.getRowCount() != 1) {
            assertTrue(System.currentTimeMillis() < end, "the file is not listed");
            Thread.sleep(200);
        }
        SwingUtilities.invokeAndWait(() -> button(panel, "Wyczyść listę").doClick());
    }
}
