package pl.pelritec.procertum.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.pelritec.procertum.xmlenc.UniXMLEncFactory;

/** The envelope preview on an envelope made by the XML encryption engine, under Xvfb. */
class EnvelopedDataDialogTest {
    private final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

    /** An envelope with its data in a separate cryptogram: format, type, cryptogram file and recipient; a plain file is refused. */
    @Test
    void showsAnEnvelopeWithItsCryptogram(@TempDir Path dir) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Odbiorca A");
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(), new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        File envelope = dir.resolve("dane.txt.xnv").toFile();
        File cryptogram = dir.resolve("dane.txt.xnc").toFile();
        try (OutputStream out = new FileOutputStream(envelope)) {
            UniXMLEncFactory.getInstance().encryptBinary(new ByteArrayInputStream("dane".getBytes()), List.of(cert), cryptogram.toURI(), out);
        }
        File plain = Files.writeString(dir.resolve("dane.txt"), "dane").toFile();

        SwingUtilities.invokeAndWait(() -> {
            EnvelopedDataDialog dialog = new EnvelopedDataDialog(null, true);
            try {
                dialog.setEncryptedData(envelope);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            List<String> fields = new ArrayList<>();
            List<JTable> tables = new ArrayList<>();
            collect(dialog.getContentPane(), fields, tables);
            assertEquals(List.of(envelope.getPath(), "XML", bundle.getString("EnvelopedDataDialog.exclusive"), cryptogram.getAbsolutePath()), fields);
            assertEquals(1, tables.get(0).getRowCount());
            assertThrows(IllegalArgumentException.class, () -> dialog.setEncryptedData(plain));
            dialog.dispose();
        });
    }

    private static void collect(Container container, List<String> fields, List<JTable> tables) {
        for (Component child : container.getComponents()) {
            if (child instanceof JTextField) {
                fields.add(((JTextField) child).getText());
            } else if (child instanceof JTable) {
                tables.add((JTable) child);
            } else if (child instanceof Container) {
                collect((Container) child, fields, tables);
            }
        }
    }
}
