package iaik.smime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSSignatureException;
import standin.TestPki;

/**
 * SignedContent as JavaMail message content, as the S/MIME generator uses it: written with the
 * message, read back by getContent() and verified; a changed body no longer verifies.
 */
class SignedContentMailTest {

    @TempDir
    Path dir;

    @Test
    void signedMessageReadsBackAndVerifies() throws Exception {
        TestPki pki = TestPki.openOrCreate(dir, "http://127.0.0.1:18080");
        iaik.x509.X509Certificate cert = new iaik.x509.X509Certificate(pki.certificate(TestPki.SIGNER).getEncoded());
        Session session = Session.getInstance(new Properties());

        SMimeParameters.useNewContentTypes(true);
        SignedContent signed = new SignedContent(false);
        signed.setDataHandler(new DataHandler(new ByteArrayDataSource("Zażółć gęślą jaźń", "text/plain; charset=UTF-8")));
        signed.addSigner(pki.key(TestPki.SIGNER), cert, AlgorithmID.sha256, AlgorithmID.rsaEncryption);
        MimeMessage message = new MimeMessage(session);
        signed.setHeaders(message);
        message.setContent(signed, signed.getContentType());
        message.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);

        MimeMessage read = new MimeMessage(session, new ByteArrayInputStream(out.toByteArray()));
        SignedContent content = assertInstanceOf(SignedContent.class, read.getContent());
        assertEquals(cert, content.verify());
        assertEquals(cert, content.getCertificate(content.getSignerInfos()[0].getSignerIdentifier()));

        String tampered = out.toString(StandardCharsets.ISO_8859_1).replaceFirst("charset=UTF-8", "charset=ISO-8859-2");
        MimeMessage changed = new MimeMessage(session, new ByteArrayInputStream(tampered.getBytes(StandardCharsets.ISO_8859_1)));
        assertThrows(CMSSignatureException.class, () -> ((SignedContent) changed.getContent()).verify());
    }
}
