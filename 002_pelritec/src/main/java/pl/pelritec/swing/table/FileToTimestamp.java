package pl.pelritec.swing.table;

import iaik.tsp.TimeStampToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.Digest;

/**
 * Obiekt reprezentujący plik znakowany czasem.
 *
 */
public class FileToTimestamp extends FileToProcess {
    /**
     * Only logs the progress of hash calculation.
     */
    private static final Logger log = LogManager.getLogger(FileToTimestamp.class);

    /**
     * Hash pliku
     */
    private byte[] sha256Hash;

    /**
     * Plik ze znacznikiem czasu
     */
    private File timestampFile = null;

    /**
     * Czy plik został oznakowany czasem
     */
    private boolean stamped;

    /**
     * Konstruktor
     * Domyślnie ustawia status pliku jako "do oznakowania"
     *
     * @param   pathname   ścieżka pliku
     * @throws  FileNotFoundException   Wyjątek rzucany, gdy podany plik nie istnieje
     * @throws  IOException             wyjątek I/O podczas obliczania skrótu
     * @throws  PKIException            wyjątek obsługi PKI
     * @throws  NoSuchAlgorithmException algorytm obliczania skrótu nie jest dostępny
     */
    public FileToTimestamp(String pathname) throws FileNotFoundException, IOException, NoSuchAlgorithmException, PKIException {
        // The status is set to "to be stamped" before the hash, so it is present even if reading
        // fails afterward.
        super(pathname);
        setStatus(bundle.getString("FileToTimestamp.toStamp"));

        log.debug("Liczenie skrótu z pliku: " + pathname + "...");
        FileInputStream is = new FileInputStream(pathname);
        byte[] sha256Hash;
        try {
            sha256Hash = Digest.digest(is, "SHA256");
        } finally {
            IOUtils.closeQuietly(is);
        }
        log.debug("Liczenie skrótu z pliku: " + pathname + " zakończone");

        this.sha256Hash = sha256Hash;
    }

    /**
     * Konstruktor
     * Domyślnie ustawia status pliku jako "do oznakowania"
     *
     * @param   f   plik do oznakowania czasem
     * @throws  FileNotFoundException   Wyjątek rzucany, gdy podany plik nie istnieje
     * @throws  IOException             wyjątek I/O podczas obliczania skrótu
     * @throws  PKIException            wyjątek obsługi PKI
     * @throws  NoSuchAlgorithmException algorytm obliczania skrótu nie jest dostępny
     */
    public FileToTimestamp(File f) throws FileNotFoundException, IOException, NoSuchAlgorithmException, PKIException {
        this(f.getPath());
    }

    /**
     * Pobierz skrót pliku
     *
     * @return hash
     */
    public byte[] getSha256Hash() {
        return sha256Hash;
    }

    /**
     * Metoda ustawiająca hash (skrót)
     *
     * @param sha256Hash skrót pliku
     */
    public void setSha256Hash(byte[] sha256Hash) {
        this.sha256Hash = sha256Hash;
    }

    /**
     * Pobierz plik ze znacznikiem czasu
     *
     * @return plik tst
     *
     * @see #timestampFile
     */
    public File getTimestampFile() {
        return timestampFile;
    }

    /**
     * Ustaw plik ze znacznikiem czasu
     *
     * @see #timestampFile
     */
    public void setTimestampFile(File timestampFile) {
        this.timestampFile = timestampFile;
    }

    /**
     * Czy plik został oznakowany czasem
     */
    public boolean isStamped() {
        return stamped;
    }

    public void setStamped(boolean stamped) {
        this.stamped = stamped;
    }

    /**
     * Returns the generation time in the token in milliseconds, or -1 when there is no timestamp
     * file or it is missing.
     */
    public long getTimestampDate() {
        if (timestampFile != null && timestampFile.exists()) {
            try {
                byte[] tst = FileUtils.readFileToByteArray(timestampFile);

                TimeStampToken token = new TimeStampToken(tst);
                return token.getTSTInfo().getGenTime().getTime();
            } catch (Exception ex) {
                log.error("Błąd podczas pobierania czasu znacznika czasu", ex);
                return -1;
            }
        }

        return -1;
    }
}
