/*
 * Wraps one file that is to be signed, or whose existing signature is to be replaced, and keeps
 * its signature data alongside it. The constructor checks the file's content for XML, sets the
 * initial "to sign" status and stores a SHA-1 digest of the whole file. The static
 * getFileToSignFor classifies any file by signature format and type. It always returns an instance
 * whose path is the data file, with the signature file, format, type and changingSign filled in.
 * Built with the constructor alone, the object has no signature file, a null format and type, and
 * both signed and changingSign false.
 */
package pl.pelritec.swing.table;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.etsi.UniETSI;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.xml.XMLUtils;

/**
 * Obiekt reprezentujący plik podpisywany lub aktualnie podpisany (zmiana istniejącego podpisu).
 *
 */
public class FileToSign extends FileToProcess {

    private static final Logger log = LogManager.getLogger(FileToSign.class);

    private static final long serialVersionUID = 172735124847762424L;

    /**
     * Hash pliku
     */
    private byte[] sha1Hash;

    /*
     * Czy plik jest xml-em
     */
    private boolean xml;

    /**
     * Set by the constructor from the file's content, not from its extension; the setter can
     * override that result later.
     */
    public boolean isXml() {
        return xml;
    }

    public void setXml(boolean xml) {
        this.xml = xml;
    }

    /**
     * Unlike isXml, this looks only at the name, ignoring case, so "Report.PDF" gives true
     * whatever the bytes are.
     */
    public boolean isPdf() {
        return getName().toLowerCase().endsWith(".pdf");
    }

    /**
     * Obiekt reprezentujący plik z podpisem
     */
    private File signatureFile = null;

    /**
     * Format podpisu
     */
    private SignatureUtils.SignFormat signatureFormat;

    /**
     * Typ podpisu
     */
    private SignatureUtils.SignType signatureType;

    /**
     * Czy plik został podpisany
     */
    private boolean signed;

    /**
     * true - podpis znajdujący się w pliku signatureFile to zastępywany podpis
     */
    private boolean changingSign = false;

    /**
     * Certyfikat podpisującego
     */
    private X509Certificate signerCertificate;

    /**
     * Konstruktor
     * Tworzy obiekt reprezentujący plik bez wygenerowanego podpisu:
     * {@code signed} = {@code false}, {@code signatureFile} = {@code null},
     * {@code changingSign} = {@code false}
     *
     * @param   f   plik
     * @throws  FileNotFoundException   wyjątek rzucany, gdy podany plik nie istnieje
     * @throws  IOException             wyjątek I/O podczas obliczania skrótu
     * @throws  PKIException            wyjątek obsługi PKI
     * @throws  NoSuchAlgorithmException algorytm obliczania skrótu nie jest dostępny
     */
    public FileToSign(File f) throws FileNotFoundException, IOException, PKIException, NoSuchAlgorithmException {
        // Delegates with f.getPath(), so a null f fails with a NullPointerException before any
        // file is read.
        this(f.getPath());
    }

    public FileToSign(String pathname) throws FileNotFoundException, IOException, PKIException, NoSuchAlgorithmException {
        super(pathname);

        // Sprawdź czy plik jest XML-em.
        InputStream is = null;
        // Any failure while opening or parsing, including a missing file, leaves xml false instead
        // of throwing. A missing file is reported only by recalculateHash below, which opens the
        // path again.
        try {
            is = new FileInputStream(pathname);
            xml = XMLUtils.isXML(is);
        } catch (Exception e) {
            xml = false;
        } finally {
            // Runs on every path, and closeQuietly also accepts the null left when the
            // FileInputStream could not be opened.
            IOUtils.closeQuietly(is);
        }

        // The status text comes from the inherited resource bundle, so its wording depends on the
        // locale.
        setStatus(bundle.getString("FileToSign.toSign"));

        setStatusNr(-1);
        // Runs last, after the XML check and status; its exceptions abort construction, so no
        // instance exists without a digest.
        recalculateHash();
    }

    /**
     * Re-reads the whole file from getPath() and replaces sha1Hash. Call it after the file's
     * content changes so the stored digest matches the bytes on disk. If reading fails, the field
     * keeps its previous value, because it is assigned only after Digest.digest returns.
     */
    public void recalculateHash() throws NoSuchAlgorithmException, IOException {
        String pathname = getPath();
        InputStream is = null;
        try {
            log.debug("Liczenie skrótu z pliku: " + pathname + "...");
            is = new FileInputStream(pathname);
            sha1Hash = Digest.digest(is, "SHA1");
            log.debug("Liczenie skrótu z pliku: " +  pathname + " zakończone");
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Returns the stored array itself, so a caller that modifies it changes this object's digest.
     */
    public byte[] getSha1Hash() {
        return sha1Hash;
    }

    /**
     * Pobierz obiekt reprezentujący plik podpisu
     *
     * @see #signatureFile
     */
    public File getSignatureFile() {
        return signatureFile;
    }

    /**
     * Pobierz format podpisu
     *
     * @see #signatureFormat
     */
    public SignatureUtils.SignFormat getSignatureFormat() {
        return signatureFormat;
    }

    /**
     * Pobierz certyfikat podpisującego
     *
     * @see #signerCertificate
     */
    public X509Certificate getSignerCertificate() {
        return signerCertificate;
    }

    /**
     * Czy plik został podpisany
     */
    public boolean isSigned() {
        return signed;
    }

    /**
     * Stores the array without checking it against the file; it stays as given until
     * recalculateHash runs again.
     */
    public void setSha1Hash(byte[] sha1Hash) {
        this.sha1Hash = sha1Hash;
    }

    /**
     * Ustawia obiekt reprezentujący plik z podpisem
     *
     * @param signatureFile obiekt reprezentujący plik z podpisem
     */
    public void setSignatureFile(File signatureFile) {
        this.signatureFile = signatureFile;
    }

    /**
     * Ustawia format podpisu
     *
     * @param signatureType  format podpisu
     */
    public void setSignatureFormat(SignatureUtils.SignFormat signatureType) {
        this.signatureFormat = signatureType;
    }

    public SignatureUtils.SignType getSignatureType() {
        return signatureType;
    }

    public void setSignatureType(SignatureUtils.SignType signatureType) {
        this.signatureType = signatureType;
    }

    /**
     * Ustawia, czy plik został podpisany
     */
    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    /**
     * Ustaw certyfikat podpisującego
     *
     * @see #signerCertificate
     */
    public void setSignerCertificate(X509Certificate signerCertificate) {
        this.signerCertificate = signerCertificate;
    }

    /**
     * True when signatureFile holds the signature that the new one will replace. The factory sets
     * it for every branch that starts from a signature file, and sets it false when UNKNOWN data
     * comes with a signature found beside it.
     */
    public boolean isChangingSign() {
        return changingSign;
    }

    public void setChangingSign(boolean changingSign) {
        this.changingSign = changingSign;
    }

    /**
     * Metoda fabrykująca
     * Tworzy obiekt reprezentujący plik podpisywany lub plik ze zmienianym podpisem na podstawie pliku
     * z podpisem lub pliku z danymi
     *
     * @param file plik z podpisem lub plik z danymi
     * @return  obiekt reprezentujący plik podpisywany lub zmieniany, bądź {@code null}, jeżeli {@code file} był
     *                  {@code null}
     * @throws  FileNotFoundException   wyjątek rzucany, gdy podany plik nie istnieje
     *                                          lub nie istnieje plik z podpisanymi danymi
     * @throws  IOException             wyjątek I/O podczas obliczania skrótu pliku
     */
    public static FileToSign getFileToSignFor(File file) throws FileNotFoundException, IOException {
        // A null argument gives null rather than an exception, so callers must check the result.
        if (file == null) {
            return null;
        }

        // The format picks the branch. Every branch except INCORRECT and the default builds its
        // instance from the data file, never the detached signature, so the digest and the XML
        // flag describe the signed content.
        SignatureUtils.SignFormat format = SignatureUtils.getSignatureFormat(file);
        switch (format) {
            case ETSI: // podpis ETSI
            {
                SignatureUtils.SignType type = SignatureUtils.getSignatureType(file, format);
                switch (type) {
                    // EXPLICIT means the signature is stored apart from the data. The data file
                    // must already exist where findSignedFileForSignature looks; otherwise a
                    // FileNotFoundException with a localized message naming the signature file is
                    // thrown.
                    case EXPLICIT: // plik do podpisania
                    {
                        // szukaj pliku
                        File signedFile = SignatureUtils.findSignedFileForSignature(file);
                        if (signedFile != null) {
                            FileToSign fileToSign;
                            try {
                                // NoSuchAlgorithmException and PKIException from the constructor
                                // are wrapped in IOException, so the method declares only I/O
                                // exceptions.
                                fileToSign = new FileToSign(signedFile);
                                fileToSign.setSignatureFile(file);
                                fileToSign.setSignatureFormat(format);
                                fileToSign.setSignatureType(type);
                                fileToSign.setChangingSign(true);
                                return fileToSign;
                            } catch (NoSuchAlgorithmException ex) {
                                throw new IOException(ex);
                            } catch (PKIException ex) {
                                throw new IOException(ex);
                            }
                        } else {
                            throw new FileNotFoundException(String.format("%s: %s", bundle.getString("SignTableModel.append.dataFileNotFound"), file.getName()));
                        }
                    }
                    // IMPLICIT means the data is embedded in the signature and must be extracted
                    // to a file before hashing.
                    case IMPLICIT: // plik podpisany
                    {
                        FileInputStream signatureStream = null;
                        FileOutputStream contentOutputStream = null;
                        try {
                            File signedFile = SignatureUtils.findSignedFileForSignature(file);
                            // tworzenie pliku tymczasowego
                            if (signedFile == null) {
                                // With no matching data file, the target is the signature path
                                // minus its last extension, e.g. "/docs/umowa.pdf.p7m" becomes
                                // "/docs/umowa.pdf".
                                signedFile = new File(FilenameUtils.removeExtension(file.getAbsolutePath()));
                                // The boolean result is ignored; the FileOutputStream opened below
                                // creates or truncates the file anyway.
                                signedFile.createNewFile();
                                // Only a file created here is scheduled for deletion at JVM exit;
                                // an existing data file found above is kept.
                                FileUtils.forceDeleteOnExit(signedFile);
                            }

                            // pobierz dane z podpisu i wypakuj
                            signatureStream = new FileInputStream(file);
                            // Opening truncates the target, so a data file found beside the
                            // signature is overwritten with the extracted content.
                            contentOutputStream = new FileOutputStream(signedFile);

                            UniETSI etsi = UniETSIFactory.getInstance();
                            // Extraction must finish before the constructor below, because that
                            // constructor hashes and XML-checks the file's current bytes.
                            etsi.getContent(signatureStream, contentOutputStream);

                            // plik podpisywany do zmiany podpisu
                            FileToSign fileToSign = new FileToSign(signedFile);
                            fileToSign.setSignatureFile(file);
                            fileToSign.setSignatureFormat(format);
                            fileToSign.setSignatureType(type);
                            fileToSign.setChangingSign(true);
                            return fileToSign;
                        } catch (NoSuchAlgorithmException ex) {
                            throw new IOException(ex);
                        } catch (PKIException ex) {
                            throw new IOException(ex);
                        } finally {
                            // Both streams are closed after the instance is built, and also when
                            // extraction or construction throws.
                            IOUtils.closeQuietly(signatureStream);
                            IOUtils.closeQuietly(contentOutputStream);
                        }
                    }
                    // Reached only for a type value that this switch does not list.
                    default:
                        throw new AssertionError("Nieprawidłowy typ podpisu: " + type);
                }
            }
            case XADES: // XAdES
            {
                SignatureUtils.SignType type = SignatureUtils.getSignatureType(file, format);
                switch (type) {
                    // The signature lives inside the signed XML document itself, so the same file
                    // serves as both the data file and the signature file.
                    case MIXED:
                    case ENVELOPED:
                        try {
                            FileToSign fileToSign = new FileToSign(file);
                            fileToSign.setSignatureFile(file);
                            fileToSign.setSignatureFormat(format);
                            fileToSign.setSignatureType(type);
                            fileToSign.setChangingSign(true);
                            return fileToSign;
                        } catch (NoSuchAlgorithmException ex) {
                            throw new IOException(ex);
                        } catch (PKIException ex) {
                            throw new IOException(ex);
                        }
                    // Same flow as the ETSI IMPLICIT case: the signed content is extracted into a
                    // data file, a new one being deleted at JVM exit, and the instance is built
                    // from that file. Here the extraction uses UniXAdES.
                    case ENVELOPING:
                    {
                        FileInputStream signatureStream = null;
                        FileOutputStream contentOutputStream = null;
                        try {
                            File signedFile = SignatureUtils.findSignedFileForSignature(file);
                            // tworzenie pliku tymczasowego
                            if (signedFile == null) {
                                signedFile = new File(FilenameUtils.removeExtension(file.getAbsolutePath()));
                                signedFile.createNewFile();
                                FileUtils.forceDeleteOnExit(signedFile);
                            }

                            // pobierz dane z podpisu i wypakuj
                            signatureStream = new FileInputStream(file);
                            contentOutputStream = new FileOutputStream(signedFile);

                            UniXAdES xades = UniXAdESFactory.getInstance();
                            xades.getContent(signatureStream, contentOutputStream);

                            // plik podpisywany do zmiany podpisu
                            FileToSign fileToSign = new FileToSign(signedFile);
                            fileToSign.setSignatureFile(file);
                            fileToSign.setSignatureFormat(format);
                            fileToSign.setSignatureType(type);
                            fileToSign.setChangingSign(true);
                            return fileToSign;
                        } catch (NoSuchAlgorithmException ex) {
                            throw new IOException(ex);
                        } catch (PKIException ex) {
                            throw new IOException(ex);
                        } finally {
                            IOUtils.closeQuietly(signatureStream);
                            IOUtils.closeQuietly(contentOutputStream);
                        }
                    }
                    // Same flow as the ETSI EXPLICIT case: the separate data file must exist, or
                    // FileNotFoundException is thrown.
                    case DETACHED: // plik do podpisania
                    {
                        File signedFile = SignatureUtils.findSignedFileForSignature(file);
                        if (signedFile != null) {
                            FileToSign fileToSign;
                            try {
                                fileToSign = new FileToSign(signedFile);
                                fileToSign.setSignatureFile(file);
                                fileToSign.setSignatureFormat(format);
                                fileToSign.setSignatureType(type);
                                fileToSign.setChangingSign(true);
                                return fileToSign;
                            } catch (NoSuchAlgorithmException ex) {
                                throw new IOException(ex);
                            } catch (PKIException ex) {
                                throw new IOException(ex);
                            }
                        } else {
                            throw new FileNotFoundException(String.format("%s: %s", bundle.getString("SignTableModel.append.dataFileNotFound"), file.getName()));
                        }
                    }
                    default:
                        throw new AssertionError("Nieprawidłowy typ podpisu: " + type);
                }
            }
            // The type is set to IMPLICIT directly, without the getSignatureType call that the
            // other branches make; the PDF is both data and signature file.
            case PDF: // podpis PDF - zawsze implikowany, zmiana podpisu zawsze możliwa
                try {
                    FileToSign fileToSign = new FileToSign(file);
                    fileToSign.setSignatureFile(file);
                    fileToSign.setSignatureFormat(format);
                    fileToSign.setSignatureType(SignatureUtils.SignType.IMPLICIT);
                    fileToSign.setChangingSign(true);
                    return fileToSign;
                } catch (NoSuchAlgorithmException ex) {
                    throw new IOException(ex);
                } catch (PKIException ex) {
                    throw new IOException(ex);
                }
            // The file is treated as plain data. A signature found for it is recorded, but
            // changingSign stays false, marking that signature as not the one to be replaced.
            case UNKNOWN: // plik do podpisania
                try {
                    // szukanie pliku podpisu
                    File signatureFile = SignatureUtils.findSignatureForFile(file);
                    FileToSign fileToSign = new FileToSign(file);
                    if (signatureFile != null) {
                        fileToSign.setSignatureFile(signatureFile);
                        fileToSign.setSignatureFormat(SignatureUtils.getSignatureFormat(signatureFile));
                        // Uses the one-argument getSignatureType, whereas the other branches pass
                        // the already known format.
                        fileToSign.setSignatureType(SignatureUtils.getSignatureType(signatureFile));
                        fileToSign.setChangingSign(false);
                    }
                    // When no signature was found, the instance is returned with a null signature
                    // file, format and type.
                    return fileToSign;
                } catch (NoSuchAlgorithmException ex) {
                    throw new IOException(ex);
                } catch (PKIException ex) {
                    throw new IOException(ex);
                }
            // Unchecked and not declared, so callers that catch only IOException will not handle a
            // malformed signature file.
            case INCORRECT:
                throw new IllegalArgumentException(String.format("Plik '%s' nie jest poprawnym plikiem podpisu", file.getAbsoluteFile()));
            default:
                // Reached only for a format value that this switch does not list.
                throw new AssertionError("Nieprawidłowy format podpisu: " + format);
        }
    }
}
