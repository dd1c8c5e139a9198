// Stands in for iaik.smime.SignedContent of the IAIK S/MIME library: S/MIME signed content usable as
// JavaMail content (written from the project's callers).
package iaik.smime;

import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.activation.DataContentHandler;
import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.asn1.cms.Time;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.ContentInfoStream;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedData;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;

/**
 * S/MIME signed content (RFC 5751). Made with setDataHandler (the content to sign), addSigner and
 * setCertificates, it is signed (through iaik.cms, so through the installed SecurityProvider) when
 * it is first saved or written: as multipart/signed with a detached signature part, or, when
 * implicit, as application/pkcs7-mime signed-data. It is a Multipart, so it can be set as the
 * content of a MimeMessage; reading a signed message gives one back (see META-INF/mailcap).
 */
public class SignedContent extends MimeMultipart {

    private final boolean implicit;
    private DataHandler content;
    private final List<SignerInfo> signers = new ArrayList<>();
    private final List<iaik.x509.X509Certificate> certificates = new ArrayList<>();
    private final List<iaik.x509.X509Certificate> signerCertificates = new ArrayList<>();
    /** The encoded SignedData of implicit content. */
    private byte[] encapsulated;
    /** The signed structure, once signed or read. */
    private SignedData signedData;

    /** New content to sign: implicit (content inside the signature) or multipart/signed. */
    public SignedContent(boolean implicit) {
        this.implicit = implicit;
        setContentType("sha-1");
    }

    /** Reads signed content (multipart/signed or signed-data). */
    SignedContent(DataSource ds) throws MessagingException, IOException {
        super(ds);
        implicit = !new ContentType(ds.getContentType()).match("multipart/signed");
        try {
            if (implicit) {
                try (InputStream in = ds.getInputStream()) {
                    encapsulated = in.readAllBytes();
                }
                signedData = new SignedData(new ByteArrayInputStream(encapsulated));
            } else {
                if (getCount() != 2) {
                    throw new MessagingException("multipart/signed needs 2 parts, not " + getCount());
                }
                signedData = new SignedData(getBodyPart(1).getInputStream());
                signedData.setInputStream(new ByteArrayInputStream(rawBytes((MimeBodyPart) getBodyPart(0))));
            }
        } catch (CMSException e) {
            throw new MessagingException("Invalid S/MIME signature: " + e.getMessage(), e);
        }
    }

    /** The content type, in the form SMimeParameters chooses now. */
    private void setContentType(String micalg) {
        if (implicit) {
            contentType = SMimeParameters.pkcs7Type("mime") + "; smime-type=signed-data; name=\"smime.p7m\"";
            return;
        }
        try {
            ContentType ct = new ContentType(contentType);
            ct.setSubType("signed");
            ct.setParameter("protocol", SMimeParameters.pkcs7Type("signature"));
            ct.setParameter("micalg", micalg);
            contentType = ct.toString();
        } catch (javax.mail.internet.ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The headers and the undecoded content of a part read from a message. */
    private static byte[] rawBytes(MimeBodyPart part) throws MessagingException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Enumeration<?> e = part.getAllHeaderLines(); e.hasMoreElements();) {
            out.write((e.nextElement() + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
        part.getRawInputStream().transferTo(out);
        return out.toByteArray();
    }

    /** The content to sign. */
    public void setDataHandler(DataHandler dh) throws MessagingException {
        content = dh;
    }

    /** Adds a signer, with signing time, content type and message digest signed attributes. */
    public void addSigner(PrivateKey key, iaik.x509.X509Certificate cert, AlgorithmID digestAlg, AlgorithmID sigAlg) {
        SignerInfo si = new SignerInfo(new IssuerAndSerialNumber(cert), digestAlg, sigAlg, key);
        si.setSignedAttributes(new Attribute[] {
            new Attribute(ObjectID.signingTime, new ASN1Object[] { ASN1Object.create(new Time(new Date())) }) });
        signers.add(si);
        setContentType(micalg(digestAlg));
        signerCertificates.add(cert);
    }

    /** The micalg parameter of RFC 5751 for the digest algorithm. */
    private static String micalg(AlgorithmID digestAlg) {
        String name = digestAlg.getName().toLowerCase(Locale.ROOT);
        return name.matches("sha-(1|224|256|384|512)|md5") ? name : "unknown";
    }

    /** The certificates to carry (the signers' certificates are added to them). */
    public void setCertificates(iaik.x509.X509Certificate[] certs) {
        certificates.clear();
        certificates.addAll(List.of(certs));
    }

    /** "signed-data". */
    public String getSMimeType() {
        return "signed-data";
    }

    /** Sets the message headers that go with implicit signed content (file name smime.p7m). */
    public void setHeaders(MimeMessage msg) throws MessagingException {
        if (implicit) {
            msg.setHeader("Content-Disposition", "attachment; filename=\"smime.p7m\"");
        }
    }

    /** The signers; none before the content is signed. */
    public SignerInfo[] getSignerInfos() {
        return signedData == null ? new SignerInfo[0] : signedData.getSignerInfos();
    }

    public iaik.x509.X509Certificate getCertificate(CertificateIdentifier id) throws CMSException {
        if (signedData == null) {
            throw new CMSException("The content is not signed yet");
        }
        return signedData.getCertificate(id);
    }

    /**
     * Verifies every signature against its signer's certificate in the message.
     *
     * @return the certificate of the first signer
     */
    public iaik.x509.X509Certificate verify() throws CMSSignatureException {
        SignerInfo[] infos = getSignerInfos();
        if (infos.length == 0) {
            throw new CMSSignatureException("No signature");
        }
        iaik.x509.X509Certificate first = null;
        for (int i = 0; i < infos.length; i++) {
            try {
                iaik.x509.X509Certificate cert = signedData.getCertificate(infos[i].getSignerIdentifier());
                signedData.verify(cert.getPublicKey(), i);
                first = first == null ? cert : first;
            } catch (CMSException e) {
                throw new CMSSignatureException(e.getMessage(), infos[i].getSignerIdentifier(), e);
            }
        }
        return first;
    }

    /** Signs the content, if not done yet. */
    private void sign() throws MessagingException {
        if (signedData != null || signers.isEmpty()) {
            return;
        }
        if (content == null) {
            throw new MessagingException("No content to sign");
        }
        try {
            SMimeBodyPart part = new SMimeBodyPart();
            part.setDataHandler(content);
            part.prepare();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            part.writeTo(bytes);
            SignedDataStream sds = new SignedDataStream(new ByteArrayInputStream(bytes.toByteArray()),
                    implicit ? SignedDataStream.IMPLICIT : SignedDataStream.EXPLICIT);
            sds.setCertificates(certificates.toArray(new iaik.x509.X509Certificate[0]));
            sds.addCertificates(signerCertificates.toArray(new iaik.x509.X509Certificate[0]));
            for (SignerInfo si : signers) {
                sds.addSignerInfo(si);
            }
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            new ContentInfoStream(sds).writeTo(encoded);
            signedData = new SignedData(new ByteArrayInputStream(encoded.toByteArray()));
            if (implicit) {
                encapsulated = encoded.toByteArray();
            } else {
                signedData.setInputStream(new ByteArrayInputStream(bytes.toByteArray()));
                MimeBodyPart signature = new MimeBodyPart();
                String type = SMimeParameters.pkcs7Type("signature") + "; name=\"smime.p7s\"";
                signature.setDataHandler(new DataHandler(new ByteArrayDataSource(encoded.toByteArray(), type)));
                signature.setHeader("Content-Type", type);
                signature.setHeader("Content-Transfer-Encoding", "base64");
                signature.setDisposition("attachment; filename=\"smime.p7s\"");
                addBodyPart(part);
                addBodyPart(signature);
            }
        } catch (CMSException | IOException | NoSuchAlgorithmException | CertificateEncodingException e) {
            throw new MessagingException("Cannot sign the content: " + e.getMessage(), e);
        }
    }

    /** Implicit content is not a MIME multipart: there are no parts to parse. */
    @Override
    protected synchronized void parse() throws MessagingException {
        if (!implicit) {
            super.parse();
        }
    }

    @Override
    protected void updateHeaders() throws MessagingException {
        sign();
        if (!implicit) {
            super.updateHeaders();
        }
    }

    /** Writes the body: the parts of multipart/signed, or the encoded SignedData. */
    @Override
    public void writeTo(OutputStream os) throws IOException, MessagingException {
        sign();
        if (implicit) {
            os.write(encapsulated);
        } else {
            super.writeTo(os);
        }
    }

    /** The JavaMail content handler for signed and enveloped S/MIME content. */
    public static class ContentHandler implements DataContentHandler {

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[0];
        }

        @Override
        public Object getTransferData(DataFlavor df, DataSource ds) throws IOException {
            return getContent(ds);
        }

        /** A SignedContent for multipart/signed and signed-data, else the data itself. */
        @Override
        public Object getContent(DataSource ds) throws IOException {
            try {
                ContentType type = new ContentType(ds.getContentType());
                if (type.match("multipart/signed") || "signed-data".equalsIgnoreCase(type.getParameter("smime-type"))) {
                    return new SignedContent(ds);
                }
            } catch (MessagingException e) {
                throw new IOException(e.getMessage(), e);
            }
            return ds.getInputStream();
        }

        @Override
        public void writeTo(Object obj, String mimeType, OutputStream os) throws IOException {
            try {
                if (obj instanceof Multipart) {
                    ((Multipart) obj).writeTo(os);
                } else if (obj instanceof EncryptedContent) {
                    ((EncryptedContent) obj).writeTo(os);
                } else if (obj instanceof byte[]) {
                    os.write((byte[]) obj);
                } else if (obj instanceof InputStream) {
                    ((InputStream) obj).transferTo(os);
                } else {
                    throw new IOException("Cannot write " + obj.getClass().getName() + " as " + mimeType);
                }
            } catch (MessagingException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }
}
