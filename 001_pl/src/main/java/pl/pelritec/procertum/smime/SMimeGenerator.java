/*
 * Builds, signs, optionally encrypts, inspects and verifies S/MIME email messages with the IAIK
 * S/MIME library on top of JavaMail. For new messages, the public generate methods validate the
 * parameters in dispatchGeneration and then call writeSignedMime. That method signs a multipart
 * body from buildSignedContent, may wrap it for recipients, adds headers and writes the result.
 * For existing MIME input, generateSMimeFromMime parses the message, signs its body through
 * signContent and replaces that body with the signed or encrypted form. getSMimeInfo and
 * verifySMime parse a signed message and read its signers or check its signature and certification
 * path.
 */
package pl.pelritec.procertum.smime;

import iaik.apps.util.passphrase.Util;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.SignerInfo;
import iaik.smime.EncryptedContent;
import iaik.smime.SMimeBodyPart;
import iaik.smime.SMimeMultipart;
import iaik.smime.SMimeParameters;
import iaik.smime.SharedFileInputStream;
import iaik.smime.SignedContent;
import iaik.smime.ess.utils.ESSUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.output.NullOutputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.util.principal.PrincipalUtils;
import pl.pelritec.procertum.x509.EnuRevReq;
import pl.pelritec.procertum.x509.UniX509Factory;

/**
 * Package-private implementation of UniSMime, so code outside the package reaches it only through
 * that interface. Instances hold no fields, and every call builds its own session and message
 * objects.
 */
class SMimeGenerator implements UniSMime {

    private static final Logger logger = LogManager.getLogger(SMimeGenerator.class);

    /**
     * Package-private constructor, so instances are created only inside this package.
     */
    SMimeGenerator() {
    }

    /**
     * Metoda tworzy wiadomosc w formacie S/MIME na podstawie podanych parametrow
     *
     * @param params    parametry generowanej wiadomosci S/MIME
     * @param cert      certyfikat osoby podpisującej wiadomość
     * @param privKey   klucz prywatny osoby podpisującej wiadomość
     * @param os        strumień na podpisani
     * @throws java.security.NoSuchAlgorithmException diagnostic exception
     * @throws javax.mail.MessagingException          diagnostic exception
     * @throws java.security.cert.CertificateException   diagnostic exception
     * @throws java.io.IOException                    diagnostic exception
     */
    @Override
    public void generateSMime(SMimeGenerationParams params, X509Certificate cert, PrivateKey privKey, OutputStream os)
        throws NoSuchAlgorithmException, MessagingException, CertificateException, IOException {
        // The trailing true selects signed output; null recipients means the message is signed but
        // not encrypted.
        dispatchGeneration(params, cert, privKey, null, os, true);
    }

    @Override
    public void generateSMime(SMimeGenerationParams params,
        X509Certificate cert, PrivateKey privKey, List<X509Certificate> recipientCerts, OutputStream os)
        throws NoSuchAlgorithmException, MessagingException, CertificateException, IOException {
        // A null or empty recipientCerts list produces a signed-only message, and a non-empty list
        // also encrypts it for each listed certificate.
        dispatchGeneration(params, cert, privKey, recipientCerts, os, true);
    }

    @Override
    public void generate(SMimeGenerationParams params, X509Certificate cert, PrivateKey privKey, OutputStream os)
        throws NoSuchAlgorithmException, CertificateException, MessagingException, IOException {
        // Delegates to the five-argument overload with no recipients, so the result is signed and
        // never encrypted.
        this.generateSMime(params, cert, privKey, null, os);
    }

    @Override
    public void generateMime(SMimeGenerationParams params, OutputStream os)
        throws NoSuchAlgorithmException, CertificateEncodingException, CertificateException, MessagingException, IOException {
        // Passes false so that dispatchGeneration skips the certificate and key checks and takes
        // the unsigned branch.
        dispatchGeneration(params, null, null, null, os, false);
    }

    /**
     * Validates inputs in a fixed order and then chooses signed or unsigned output. Each failed
     * check throws IllegalArgumentException before anything is written to os.
     */
    private void dispatchGeneration(SMimeGenerationParams params, X509Certificate cert, PrivateKey privKey,
        List<X509Certificate> recipientCerts, OutputStream os, boolean generateSigned)
        throws NoSuchAlgorithmException, CertificateException, MessagingException, IOException {
        // The certificate and key are required only when generateSigned is true, which is why
        // generateMime can pass nulls here.
        if (null == cert && generateSigned) {
            throw new IllegalArgumentException("cert is null");
        }
        if (null == privKey && generateSigned) {
            throw new IllegalArgumentException("privateKey is null");
        }

        // A missing sender is taken from the signing certificate's subject e-mail attribute. This
        // writes into params, so the caller's object keeps the sender even if a later check fails.
        if (null == params.getSender()) {
            logger.info(cert.getSubjectDN().getName());
            // A null or blank value, such as "  ", falls through to the else branch and is
            // rejected as a missing sender.
            String email = PrincipalUtils.getElementsValues(cert.getSubjectX500Principal(), ObjectID.emailAddress);
            if (null != email && email.trim().length() > 0) {
                params.setSender(email);
            } else {
                throw new IllegalArgumentException("sender param is null");
            }
        }

        if (null == params.getRecipient()) {
            throw new IllegalArgumentException("recipient param is null");
        }

        if (null == params.getSubject()) {
            throw new IllegalArgumentException("subject param is null");
        }

        if (null == params.getText()) {
            throw new IllegalArgumentException("text param is null");
        }

        // The output stream is checked last, after the sender may already have been set from the
        // certificate.
        if (null == os) {
            throw new IllegalArgumentException("os is null");
        }

        if (generateSigned) {
            try {
                writeSignedMime(params, cert, privKey, recipientCerts, os);
            }
            catch (PKIException e) {
                // The PKIException from signing is wrapped in a MessagingException, so callers of
                // the public methods need not declare PKIException.
                throw new MessagingException("Błąd podczas generowania podpisanej wiadomości", e);
            }
        } else {
            generateMimePlain(params, os);
        }
    }

    private void generateMimePlain(SMimeGenerationParams params, OutputStream os) {
        throw new RuntimeException("Metoda generateMimeInternal nie jest zaimplementowana");
    }

    private void writeSignedMime(SMimeGenerationParams params, X509Certificate cert, PrivateKey privateKey,
        List<X509Certificate> recipientCerts, OutputStream os)
        throws CertificateEncodingException, CertificateException, NoSuchAlgorithmException,
            MessagingException, IOException, PKIException {
        // The JCA certificate is re-parsed from its DER encoding into an IAIK certificate, because
        // buildSignedContent passes it to SignedContent.addSigner and to the certificate store
        // lookup.
        iaik.x509.X509Certificate x509Certificate = new iaik.x509.X509Certificate(cert.getEncoded());

        MimeBodyPart mTextPart = null;
        MimeBodyPart attPart = null;

        // The signed body is fully prepared, including signer and certificate chain, before any
        // encryption or message headers are set.
        SignedContent signer = buildSignedContent(params, privateKey, x509Certificate);

        String mime = signer.getContentType();

        Object outputContent = signer;
        String outputMime = mime;

        // Signing comes before encryption: EncryptedContent wraps the SignedContent, so recipients
        // must decrypt before they can check the signature.
        if (null != recipientCerts && recipientCerts.size() > 0) {
            EncryptedContent ec = new EncryptedContent(signer);

            for (Iterator<X509Certificate> it = recipientCerts.iterator(); it.hasNext();) {
                X509Certificate x509_cert = (X509Certificate)it.next();

                // Each recipient gets its own copy of the rsaEncryption identifier, used to
                // transport the content key, rather than the shared static constant.
                ec.addRecipient(ESSUtil.convertCertificate(x509_cert),
                    (AlgorithmID)AlgorithmID.rsaEncryption.clone());
            }

            // Triple-DES in CBC mode with a 192-bit key length encrypts the content for every
            // recipient added above.
            ec.setEncryptionAlgorithm((AlgorithmID)AlgorithmID.des_EDE3_CBC.clone(), 192);

            outputContent = ec;
            outputMime = ec.getContentType();
        }

        // The default Session is shared within the JVM, and the empty Properties only matter on
        // its first creation. The session here only builds the message and sends nothing.
        Session session = Session.getDefaultInstance(new Properties(), null);

        MimeMessage message = new MimeMessage(session);

        // Ustawienie naglowkow generatora podpisu
        signer.setHeaders(message);

        // Ustawienie contentu
        message.setContent(outputContent, outputMime);

        // Naglowki nadawca/odbiorca/temat
        InternetAddress fromAddr = new InternetAddress(params.getSender());
        // Sender and recipient come straight from params. InternetAddress throws AddressException,
        // a MessagingException, when a string cannot be parsed.
        message.setFrom(fromAddr);

        InternetAddress toAddr = new InternetAddress(params.getRecipient());
        message.setRecipient(Message.RecipientType.TO, toAddr);

        // The subject is encoded as UTF-8, so non-ASCII characters survive in the header.
        message.setSubject(params.getSubject(), "UTF-8");

        // saveChanges must run before writeTo so that headers such as Content-Type and Message-ID
        // reflect the content that was set.
        message.saveChanges();
        // The whole message, headers and signed or encrypted body, is serialised to the caller's
        // stream.
        message.writeTo(os);
        os.flush();
        // The caller's stream is closed here, so callers must not write to os after generation
        // returns.
        os.close();
    }

    /**
     * Assembles the signed body for writeSignedMime. The UTF-8 text comes first and each
     * attachment follows it, as parts of one S/MIME multipart. The signer uses SHA-256 with RSA,
     * and the certification path from the certificate store manager is attached. The method is
     * protected, so a subclass can change how the body is built.
     */
    protected SignedContent buildSignedContent(SMimeGenerationParams params,
        PrivateKey privateKey, iaik.x509.X509Certificate x509Certificate)
        throws MessagingException, CertificateEncodingException, CertificateException,
            NoSuchAlgorithmException, UnsupportedEncodingException, PKIException {
        SignedContent retVal;

        String contentType = params.getContentType();

        // With no content type in params the text is sent as plain text. For example "text/html"
        // yields a part header of "text/html; charset=UTF-8".
        if (contentType == null) {
            contentType = "text/plain";
        }

        // The false argument selects the multipart/signed form, in which the signed content stays
        // readable without S/MIME support.
        SignedContent signer = new SignedContent(false);

        // This is a static library setting rather than an option of this one SignedContent, so it
        // also applies to other signing in the same JVM.
        SMimeParameters.useNewContentTypes(true);

        // Przygotowanie tresci podpisywanej wiadomosci
        byte[] content = params.getText().getBytes("UTF-8");
        // The text is encoded as UTF-8 bytes, which matches the charset added to the Content-Type
        // header below.
        ByteArrayDataSource content_ds = new ByteArrayDataSource(content, contentType);
        DataHandler dh = new DataHandler(content_ds);

        // Naglowki
        SMimeBodyPart mTextPart = new SMimeBodyPart();
        mTextPart.setDataHandler(dh);
        // Base64 transfer encoding keeps the UTF-8 bytes unchanged in transit, and that matters
        // because the signature covers the encoded part.
        mTextPart.setHeader("Content-Transfer-Encoding", "base64");
        mTextPart.setHeader("Content-Type", contentType + "; charset=UTF-8");
        mTextPart.setHeader("Content-Disposition", "inline;");

        // Przygotowanie zalacznikow
        Multipart mp = new SMimeMultipart();
        // The text part is always the first body part, and attachments come after it in list
        // order.
        mp.addBodyPart(mTextPart);

        List<Attachment> attachments = params.getAttachments();

        // A null attachment list leaves the multipart with only the text part, and an empty list
        // has the same effect.
        if (null != attachments) {
            for (Iterator<Attachment> it = attachments.iterator(); it.hasNext();) {
                Attachment attachment = (Attachment)it.next();

                // Each attachment's bytes and content type come from the Attachment object, and
                // the same type is repeated in the part's Content-Type header.
                ByteArrayDataSource data_source = new ByteArrayDataSource(attachment.getData(), attachment.getContentType());

                DataHandler attachment_dh = new DataHandler(data_source);

                SMimeBodyPart attachment_mbp = new SMimeBodyPart();

                attachment_mbp.setDataHandler(attachment_dh);
                attachment_mbp.setHeader("Content-Transfer-Encoding", "base64");
                attachment_mbp.setHeader("Content-Type", attachment.getContentType());
                // The file name is appended to the disposition header exactly as returned by
                // getFileName.
                attachment_mbp.setHeader("Content-Disposition", "attachment; filename=" + attachment.getFileName());

                mp.addBodyPart(attachment_mbp);
            }
        }

        // Ustawienie generatorowi danych do podpisania
        signer.setDataHandler(new DataHandler(mp, mp.getContentType()));

        // Dodawanie podpisujacego
        signer.addSigner(privateKey, x509Certificate,
            AlgorithmID.sha256,
            AlgorithmID.rsaEncryption);

        // Dolaczenie certyfikatow
        signer.setCertificates(CertificateUtils.convert(UniCertificateStoreManagerFactory.getInstance().getCertificationPath(x509Certificate).toArray()));
        retVal = signer;
        return retVal;
    }

    /**
     * Signs without encryption by passing null recipients to the full File overload.
     */
    @Override
    public void generateSMimeFromMime(File mime, X509Certificate cert, PrivateKey privKey, OutputStream os)
        throws NoSuchAlgorithmException, CertificateException, IOException, MessagingException, PKIException {
        generateSMimeFromMime(mime, cert, privKey, null, os);
    }

    @Override
    public void generateSMimeFromMime(File mime, X509Certificate cert, PrivateKey privKey, List<X509Certificate> recipientCerts, OutputStream os)
        throws NoSuchAlgorithmException, CertificateException, IOException, MessagingException, PKIException {
        // The file is opened as a SharedFileInputStream, and the finally block closes it even when
        // parsing or signing throws.
        SharedFileInputStream sharedFileInputStream = new SharedFileInputStream(mime);
        try {
            generateSMimeFromMime(sharedFileInputStream, cert, privKey, recipientCerts, os);
        } finally {
            sharedFileInputStream.close();
        }
    }

    @Override
    public void generateSMimeFromMime(InputStream mime, X509Certificate cert, PrivateKey privKey, OutputStream os)
        throws NoSuchAlgorithmException, CertificateException, IOException, MessagingException, PKIException {
        generateSMimeFromMime(mime, cert, privKey, null, os);
    }

    /**
     * Parses an existing MIME message and keeps its headers, such as From, To and Subject. It
     * replaces the body with a signed, or signed and then encrypted, version and writes the result
     * to os. The caller's os is closed at the end, but the input stream mime is not.
     */
    @Override
    public void generateSMimeFromMime(InputStream mime, X509Certificate cert, PrivateKey privKey, List<X509Certificate> recipientCerts, OutputStream os)
        throws NoSuchAlgorithmException, CertificateException, IOException, MessagingException, PKIException {
        logger.debug("Generowanie S/MIME z MIME");

        SignedContent signer = null;

        SignedContent signed = null;
        EncryptedContent ec = null;
        Object finalContent = null;
        String finalMime = null;

        // A fresh Session from getInstance is used, not the shared default one used by the other
        // methods.
        Session session = Session.getInstance(new Properties());
        MimeMessage message = new MimeMessage(session, mime);

        //TODO: ulepszyc obsluge err wiad
        String mimeContentType = message.getContentType();

        // The test is a prefix match, so "text/plain; charset=UTF-8" passes and
        // "multipart/alternative" or "application/pdf" is rejected before any signing.
        if (!mimeContentType.startsWith("text/plain") && !mimeContentType.startsWith("text/html") && !mimeContentType.startsWith("multipart/mixed") && !mimeContentType.startsWith("multipart/related")) {
            throw new IllegalArgumentException("Obsługiwane są tylko wiadomości w formacie " + "text/plain, text/html lub multipart/mixed. " + "ContentType: " + message.getContentType());
        }

            // signContent also sets the signature headers on message, and they are set again below
            // after encryption may have changed the content.
            signed = signContent(message, privKey, cert);

            finalContent = signed;
            finalMime = signed.getContentType();

            // As in writeSignedMime, a null or empty recipient list leaves the message signed
            // only.
            if (null != recipientCerts && recipientCerts.size() > 0) {
                ec = new EncryptedContent(signed);

                for (Iterator<X509Certificate> it = recipientCerts.iterator(); it.hasNext();) {
                    X509Certificate x509_cert = (X509Certificate)it.next();

                    ec.addRecipient(ESSUtil.convertCertificate(x509_cert), (AlgorithmID) AlgorithmID.rsaEncryption.clone());
                }

                // Uses the same content cipher and 192-bit key length as writeSignedMime, so both
                // generation paths produce the same encryption.
                ec.setEncryptionAlgorithm((AlgorithmID) AlgorithmID.des_EDE3_CBC.clone(), 192);

                finalContent = ec;
                finalMime = ec.getContentType();
            }

        // Ustawienie naglowkow generatora podpisu
        signed.setHeaders(message);

        // Ustawienie contentu
        message.setContent(finalContent, finalMime);

        // saveChanges refreshes the headers after the body was replaced; without it the output
        // could carry the original message's Content-Type.
        message.saveChanges();
        message.writeTo(os);
        os.flush();
        // Like writeSignedMime, this closes the caller's output stream.
        os.close();

        logger.debug("Generowanie S/MIME z MIME zakończone");
    }

    /**
     * The default digest is SHA-256, which is passed as sigAlg to the four-argument overload.
     */
    @Override
    public SignedContent signContent(MimeMessage mimeMessage, PrivateKey privKey, X509Certificate cert)
            throws MessagingException, CertificateEncodingException, CertificateException, NoSuchAlgorithmException, IOException, UniCertificateStoreManagerException, PKIException {
        return signContent(mimeMessage, privKey, cert, AlgorithmID.sha256);
    }


    /**
     * Chooses how to wrap the message body for signing from the content object that JavaMail
     * returns. A plain String is signed as is. A multipart holding exactly one text part is
     * reduced to that part. Any other multipart is re-read as an S/MIME multipart. The
     * certification path and signer are then added, and the signature is computed at once. Finally
     * the signature headers are written into mimeMessage, so the caller's message is modified.
     */
    @Override
    public SignedContent signContent(MimeMessage mimeMessage, PrivateKey privKey, X509Certificate cert, AlgorithmID sigAlg)
            throws MessagingException, CertificateEncodingException, CertificateException, NoSuchAlgorithmException, IOException, UniCertificateStoreManagerException, PKIException {
		/*
         * Do podpisania mozna wykorzystac tylko wiadomosc ktora spelnia
		 * nastepujace warunki: - tylko tresc bez zalacznikow lub tresc i
		 * zalaczniki - tresc i zalaczniki zakodowane przy pomocy MIME Multipart
		 */

        logger.debug("Signing MimeMessage...");

        if (mimeMessage == null) {
            throw new IllegalArgumentException("mimeMessage is null");
        }

        SignedContent signed = null;

		/*
		 * jesli opcja useNewContentTypes jest wylaczona, to warunkiem
		 * przetwarzalnosci wiadomosci jest identyczny typ zawartosci
		 * (content/mime type/). Jako SMimeType ustawiany jest rowniez typ
		 * tresci.
		 * 
		 * jesli opcja useNewContentTypes jest wlaczona, to zawsze ustawiana jest
		 * wartosc "signedData" jako SMimeType
		 */
        SMimeParameters.useNewContentTypes(true);

        // The false argument again selects the readable multipart/signed form.
        signed = new SignedContent(false);

        Object mimeContent = null;

        logger.debug("Getting MimeMessage content...");
        // getContent decides the branch. A String is signed directly, a MimeMultipart takes the
        // multipart branch, and any other class is rejected.
        mimeContent = mimeMessage.getContent();

        String mimeContentType = mimeMessage.getContentType();

        logger.debug("MimeMessage content type: {}", mimeContentType);
        logger.debug("MimeMessage content value: {}", mimeContent);
        logger.debug("MimeMessage content class: {}", mimeContent.getClass().toString());

        if (mimeContent instanceof String) {
            logger.debug("Podpisywana wiadomosc sklada sie tylko z tekstu");
            // The message's own Content-Type, charset included, is kept as the type of the signed
            // data.
            DataHandler dh = new DataHandler(mimeContent, mimeMessage.getContentType());

            signed.setDataHandler(dh);
        }
        else if (mimeContent instanceof MimeMultipart) {
            MimeMultipart mimeMultipartContent = (MimeMultipart)mimeContent;

            if (isSingleTextPart(mimeMultipartContent)) {
                // multipart/mixed;
                // boundary="----------=_1258629338-4546-123"

                // To jest multipart z binarnym kodowaniem.
                // Trzeba pobrac pierwsza body part z wiadomosci i odczytac
                // jej typ wiadomosci
                // jesli jest to text/plain to traktujemy to jako wiadomosc
                // jako czesc jako czesc jednej czesci
                // "Jedna czesc" nie bedzie zakodowana jako multipart tylko
                // jako czesc w oryginalnym kodowaniu
                BodyPart singleBodyPart;
                // Index 0 is valid here because isSingleTextPart returned true only for a count of
                // exactly one.
                singleBodyPart = mimeMultipartContent.getBodyPart(0);

                // For example a sole part of "text/plain; charset=UTF-8" has primary type "text"
                // and is signed without the multipart wrapper. A sole part of type
                // "application/json" whose content is still a String goes to wrapMultipartContent
                // instead.
                if ("text".equalsIgnoreCase(new ContentType(singleBodyPart.getContentType()).getPrimaryType())) {
                    // Wiadomosc sklada sie z jednej czesci
                    logger.debug("Podpisywana wiadomosc sklada sie tylko z tekstu zakodowanego jako multipart");
                    DataHandler dh = singleBodyPart.getDataHandler();
                    signed.setDataHandler(dh);
                }
                else {
                    // A single part that is not text is signed as the whole multipart, with its
                    // original boundaries.
                    wrapMultipartContent(mimeMessage, signed);
                }
            }
            else {
                wrapMultipartContent(mimeMessage, signed);
            }

        }
        else {
            // Content that is neither a String nor a MimeMultipart, such as an InputStream, fails
            // here before any certificate lookup.
            throw new IllegalArgumentException("Not supported message content class type: " + mimeContent.getClass().getSimpleName());
        }

        // Dolaczenie certyfikatow
		List certs = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(cert);

		// The signer's certification path from the certificate store manager travels in the
		// signature, so receivers can build the chain.
		signed.setCertificates(CertificateUtils.convert(certs.toArray()));

		// The key is always used for RSA, and sigAlg only selects the digest.
		signed.addSigner(privKey, ESSUtil.convertCertificate(cert), sigAlg,
				AlgorithmID.rsaEncryption);


        // Discard any result
        logger.debug("Signing...");
        // Serialising to a stream that discards all bytes forces the signature to be computed now,
        // so key or algorithm errors are thrown from this method.
        signed.writeTo(new NullOutputStream());

        logger.debug("Signing OK");

        // Ustawienie naglowkow generatora podpisu
        signed.setHeaders(mimeMessage);

        // The same object is returned that was just applied to mimeMessage, so callers can use it
        // as message content, as generateSMimeFromMime does.
        return signed;
    }

    /**
     * Signs the whole multipart body as it appears in the message, instead of the parsed
     * MimeMultipart object.
     */
    private void wrapMultipartContent(MimeMessage mimeMessage, SignedContent signed)
        throws IOException, MessagingException {
        logger.debug("Podpisywana wiadomosc sklada sie z wielu czesci multipart");
        // The message is serialised once into a discarding stream before its data source is read,
        // and nothing from that output is kept.
        mimeMessage.writeTo(new NullOutputStream());

        // The S/MIME multipart is rebuilt from the message's raw data source, keeping the original
        // parts and boundary.
        SMimeMultipart multipart = new SMimeMultipart(mimeMessage.getDataHandler().getDataSource());
        DataHandler dh = new DataHandler(multipart, multipart.getContentType());

        signed.setDataHandler(dh);
    }

    /**
     * Returns true only for a multipart with exactly one part whose content is a String. Zero
     * parts or two or more parts give false, and so does a single part whose content is a nested
     * multipart.
     */
    private boolean isSingleTextPart(MimeMultipart mimeMultipart)
        throws MessagingException, IOException {
        if (mimeMultipart.getCount() == 1) {
            BodyPart bodyPart = mimeMultipart.getBodyPart(0);

            if (bodyPart.getContent() instanceof String) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Opens the file as a shared stream and closes it in finally after delegating to the stream
     * overload.
     */
    @Override
    public SMimeInfo getSMimeInfo(File message)
        throws MessagingException, IOException {
        SharedFileInputStream sharedFileInputStream = new SharedFileInputStream(message);
        try {
            return getSMimeInfo(sharedFileInputStream);
        } finally {
            sharedFileInputStream.close();
        }
    }

    /**
     * Collects sender, recipients, subject and the signer certificates of a signed message into an
     * SMimeInfo. An unsigned message, or a signer without a certificate in the message, ends in a
     * MessagingException. The input stream is not closed here.
     */
    @Override
    public SMimeInfo getSMimeInfo(InputStream message) throws MessagingException, IOException {
        logger.debug("Pobieranie informacji o wiadomości");

        SMimeInfo info = new SMimeInfo();

        // The shared default Session is used here, as in writeSignedMime and verifySMime.
        Session session = Session.getDefaultInstance(new Properties(), null);
        MimeMessage mimeMessage = new MimeMessage(session, message);

        logger.debug("Typ wiadomości: {}", mimeMessage.getContentType());

        Address[] from = mimeMessage.getFrom();
        info.setFrom(from);

        logger.debug("Nadawca: {}", mimeMessage.getFrom());

        Address[] recipients = mimeMessage.getAllRecipients();
        info.setRecipients(recipients);

        logger.debug("Odbiorca: {} ", mimeMessage.getAllRecipients());

        String subject = mimeMessage.getSubject();
        info.setSubject(subject);

        logger.debug("Temat: {}", mimeMessage.getSubject());

        Object mimeContent = mimeMessage.getContent();

        // Only content that the S/MIME handlers return as SignedContent counts as signed.
        // Encrypted or plain messages fail with the exception in the else branch.
        if (mimeContent instanceof SignedContent) {
            SignedContent signedContent = (SignedContent)mimeContent;

            logger.debug("SMimeType: {}, ContentType: {}", signedContent.getSMimeType(), signedContent.getContentType());

            logger.debug("Pobieranie informacji o podpisujących");

            // Every signer is processed in order, so a message with no signer infos returns an
            // SMimeInfo with an empty signer list and no error.
            SignerInfo signerInfos[] = signedContent.getSignerInfos();
            for (SignerInfo signerInfo : signerInfos) {
                String signerId = Util.fixString(signerInfo.getSignerIdentifier().toString());

                logger.debug("Znaleziono podpisującego: {}", signerId);

                iaik.x509.X509Certificate cert = null;

                // A CMSException is only logged here. It leaves cert null, and the message then
                // fails with MessagingException below.
                try {
                    cert = signedContent.getCertificate(signerInfo.getSignerIdentifier());
                }
                catch (CMSException cmse) {
                    logger.error("Błąd podczas pobierania certyfikatu z wiadomości", cmse);
                }

                if (cert != null) {
                    info.getSigners().add(cert);
                }
                else {
                    // Processing stops at the first signer without a certificate, and no SMimeInfo
                    // is returned even if earlier signers were found.
                    throw new MessagingException("Nie znaleziono certyfikatu we wiadomości. Identyfikator podpisującego: " + signerId);
                }
            }

            logger.debug("Pobieranie informacji o wiadomości zakończone");
        }
        else {
            throw new MessagingException("Przetwarzana wiadomość nie jest podpisana");
        }

        return info;
    }

    /**
     *
     * @throws javax.mail.MessagingException
     * @throws java.io.IOException
     */
    @Override
    public void verifySMime(InputStream message)
        throws MessagingException, IOException {
        logger.debug("Pobieranie informacji o wiadomości");
        // The message is parsed through the shared default Session, and the input stream stays
        // open for the caller to close.
        Session session = Session.getDefaultInstance(new Properties(), null);
        MimeMessage mimeMessage = new MimeMessage(session, message);

        logger.debug("Typ wiadomości: {}", mimeMessage.getContentType());
        logger.debug("Nadawca: {}", mimeMessage.getFrom());

        logger.debug("Odbiorca: {} ", mimeMessage.getAllRecipients());
        logger.debug("Temat: {}", mimeMessage.getSubject());

        // Only SignedContent is verified, and any other content ends in the "not signed" exception
        // at the end.
        Object mimeContent = mimeMessage.getContent();

        if (mimeContent instanceof SignedContent) {
            SignedContent signedContent = (SignedContent)mimeContent;

            // Exactly one signer is required. A message with zero signer infos is rejected here as
            // well, with the same message.
            if (signedContent.getSignerInfos().length != 1) {
                throw new MessagingException("Message signed by multiple signers " + "is not supported");
            }

            // TODO: zrobić obsługę podpisu warstwowego wiadomości!

            iaik.x509.X509Certificate x509Cert = null;

            try {
                logger.debug("Weryfikacja integralności wiadomości...");
                // verify checks the signature over the content and returns the signer's
                // certificate, which the path check below then uses.
                x509Cert = signedContent.verify();
                logger.debug("Wiadomość poprawnie zweryfikowana");
            }
            catch (CMSSignatureException cmse) {
                logger.error("Błąd podczas weryfikacji integralności wiadomości", cmse);
                throw new MessagingException("Błąd podczas weryfikacji integralności wiadomości." +
                    " Wiadomość została zmieniona");
            }

            try {
                // The signer's certification path is validated through UniX509Factory, and any
                // exception from it is wrapped with its cause kept.
                UniX509Factory.getInstance().verifyCertificationPath(x509Cert,
                    EnuRevReq.eitherCheck,
                    EnuRevReq.eitherCheck,
                    null, null);
            }
            catch(Exception e) {
                logger.error("Błąd podczas weryfikacji ścieżki certyfikacji podpisującego wiadomość", e);
                throw new MessagingException("Błąd podczas weryfikacji ścieżki certyfikacji" +
                        " podpisującego wiadomość", e);
            }
        }
        else {
            // Unsigned content fails even if it is otherwise well-formed MIME.
            throw new MessagingException("Message is not signed");
        }
    }

    static {
        // Runs once when the class is loaded, before any instance is created, so the command-map
        // setup precedes every parse or generation in this class.
        CommandMap.initDefaultCommandMap();
    }

}
