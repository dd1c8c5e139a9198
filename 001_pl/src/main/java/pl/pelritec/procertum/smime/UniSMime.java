/*
 * Declares the S/MIME operations. It can build a message from SMimeGenerationParams unsigned,
 * signed, or signed and encrypted for recipient certificates, and it can sign an existing MIME
 * message read from a file or a stream. It can also produce signed content from a MimeMessage with
 * a default or a given signature algorithm, and it can read header and signer details from a
 * signed message or verify one. The generating methods write their result to the caller's
 * OutputStream and leave it to the caller to close. getInstance hands out a new SMimeGenerator.
 */
package pl.pelritec.procertum.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.smime.SignedContent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Wiadomości S/MIME: tworzenie podpisanych (i opcjonalnie zaszyfrowanych dla odbiorców)
 * wiadomości, odczyt informacji o wiadomości i weryfikacja podpisu.
 */
public interface UniSMime {

    /** Zwraca implementację wiadomości S/MIME. */
    static UniSMime getInstance() {
        // Creates a new object on every call; no instance is cached or shared between callers.
        return new SMimeGenerator();
    }

    /** Podpisana wiadomość z tekstu i załączników z parametrów. */
    void generateSMime(SMimeGenerationParams params, X509Certificate cert, PrivateKey privKey, OutputStream os)
        throws NoSuchAlgorithmException, MessagingException, CertificateException, IOException;

    /** Podpisana wiadomość zaszyfrowana dla podanych odbiorców. */
    void generateSMime(SMimeGenerationParams params, X509Certificate cert, PrivateKey privKey, List<X509Certificate> recipientCerts, OutputStream os)
        throws NoSuchAlgorithmException, MessagingException, CertificateException, IOException;

    /**
     * Takes the same inputs as the unencrypted generateSMime: the parameters, the signer's
     * certificate and private key, and the output stream.
     */
    void generate(SMimeGenerationParams params, X509Certificate cert, PrivateKey privKey, OutputStream os)
        throws NoSuchAlgorithmException, CertificateException, MessagingException, IOException;

    /** Wiadomość MIME bez podpisu. */
    void generateMime(SMimeGenerationParams params, OutputStream os)
        throws NoSuchAlgorithmException, CertificateEncodingException, CertificateException, MessagingException, IOException;

    /** Podpisuje gotową wiadomość MIME. */
    void generateSMimeFromMime(File mime, X509Certificate cert, PrivateKey privKey, OutputStream os)
        throws NoSuchAlgorithmException, CertificateException, IOException, MessagingException, PKIException;

    /**
     * File variant that also encrypts for recipientCerts, like the encrypting generateSMime
     * overload.
     */
    void generateSMimeFromMime(File mime, X509Certificate cert, PrivateKey privKey, List<X509Certificate> recipientCerts, OutputStream os)
        throws NoSuchAlgorithmException, CertificateException, IOException, MessagingException, PKIException;

    /**
     * Stream variant of signing an existing MIME message; the message is read from mime instead of
     * from a file.
     */
    void generateSMimeFromMime(InputStream mime, X509Certificate cert, PrivateKey privKey, OutputStream os)
        throws NoSuchAlgorithmException, CertificateException, IOException, MessagingException, PKIException;

    /**
     * Stream variant that also encrypts for recipientCerts.
     */
    void generateSMimeFromMime(InputStream mime, X509Certificate cert, PrivateKey privKey, List<X509Certificate> recipientCerts, OutputStream os)
        throws NoSuchAlgorithmException, CertificateException, IOException, MessagingException, PKIException;

    /**
     * Returns an IAIK SignedContent instead of writing to a stream, so the caller decides what to
     * do with it. The signature algorithm is left to the implementation.
     */
    SignedContent signContent(MimeMessage mimeMessage, PrivateKey privKey, X509Certificate cert)
        throws MessagingException, CertificateEncodingException, CertificateException, NoSuchAlgorithmException, IOException, UniCertificateStoreManagerException, PKIException;

    /**
     * Same as the overload above, but the signature algorithm is given as an IAIK AlgorithmID.
     */
    SignedContent signContent(MimeMessage mimeMessage, PrivateKey privKey, X509Certificate cert, AlgorithmID sigAlg)
        throws MessagingException, CertificateEncodingException, CertificateException, NoSuchAlgorithmException, IOException, UniCertificateStoreManagerException, PKIException;

    /** Nadawca, odbiorcy, temat i certyfikaty podpisujących podpisanej wiadomości. */
    SMimeInfo getSMimeInfo(File message) throws MessagingException, IOException;

    /**
     * Stream form of the File overload above; it yields the same SMimeInfo fields.
     */
    SMimeInfo getSMimeInfo(InputStream message) throws MessagingException, IOException;

    /** Sprawdza podpis wiadomości i ścieżkę certyfikacji podpisującego; błąd zgłasza wyjątkiem. */
    void verifySMime(InputStream message) throws MessagingException, IOException;
}
