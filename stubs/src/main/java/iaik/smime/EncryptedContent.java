// Stands in for iaik.smime.EncryptedContent of the IAIK S/MIME library: S/MIME enveloped content
// usable as JavaMail content, made with BouncyCastle's CMS classes (written from the project's
// callers).
package iaik.smime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

import iaik.asn1.structures.AlgorithmID;

/**
 * S/MIME enveloped-data (application/pkcs7-mime) around signed content: the MIME entity of the
 * signed content is encrypted with a new content key, which is encrypted with each recipient's RSA
 * public key. Encrypted when first written.
 */
public class EncryptedContent {

    private final SignedContent content;
    private final List<iaik.x509.X509Certificate> recipients = new ArrayList<>();
    private AlgorithmID encryptionAlgorithm = AlgorithmID.des_EDE3_CBC;
    private int keyLength = 192;
    private byte[] encoded;

    public EncryptedContent(SignedContent content) {
        this.content = content;
    }

    /** Adds a recipient; its key is used with RSA key transport (PKCS#1 v1.5). */
    public void addRecipient(iaik.x509.X509Certificate recipientCert, AlgorithmID keyEncAlg) {
        recipients.add(recipientCert);
    }

    /** The content-encryption algorithm and its key length in bits. */
    public void setEncryptionAlgorithm(AlgorithmID alg, int keyLength) {
        this.encryptionAlgorithm = alg;
        this.keyLength = keyLength;
    }

    public String getContentType() {
        return SMimeParameters.pkcs7Type("mime") + "; smime-type=enveloped-data; name=\"smime.p7m\"";
    }

    /** Writes the encoded EnvelopedData. */
    public void writeTo(OutputStream os) throws IOException, MessagingException {
        if (encoded == null) {
            SMimeBodyPart part = new SMimeBodyPart();
            part.setContent(content, content.getContentType());
            part.prepare();
            ByteArrayOutputStream entity = new ByteArrayOutputStream();
            part.writeTo(entity);
            try {
                CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
                for (iaik.x509.X509Certificate cert : recipients) {
                    generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert));
                }
                encoded = generator.generate(new CMSProcessableByteArray(entity.toByteArray()),
                        new JceCMSContentEncryptorBuilder(new ASN1ObjectIdentifier(encryptionAlgorithm.getAlgorithm().getID()), keyLength).build())
                        .getEncoded();
            } catch (org.bouncycastle.cms.CMSException | CertificateEncodingException e) {
                throw new MessagingException("Cannot encrypt the content: " + e.getMessage(), e);
            }
        }
        os.write(encoded);
    }
}
