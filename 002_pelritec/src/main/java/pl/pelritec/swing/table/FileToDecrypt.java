package pl.pelritec.swing.table;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.EnvelopeUtils;

/**
 * Envelope file queued for decryption; the object itself is the envelope, which is why
 * getEnvelopeFile returns this.
 */
public class FileToDecrypt extends FileToProcess {
	private static final Logger							log						= LogManager
																						.getLogger(FileToDecrypt.class);

	private boolean										decrypted				= false;
	private EnvelopeUtils.EnvelopeType	envelopeContentType;
	private EnvelopeUtils.EnvelopeFormat		envelopeFormat;
	private File										cryptogramFile;
	private File										decryptedFile;
	/**
	 * Verification result, kept apart from the display status string inherited from FileToProcess.
	 */
	private SingleVerificationStatus										status;
	private List<SignatureInfo>							signatureInfo;
	private File 										signatureFile;

	/**
	 * Sprawdza, czy koperta zawiera zaszyfrowane dane
	 * 
	 * @param envelopeFile
	 * @return true, jeśli koperta zawiera zaszyfrorwane dane (w sobie)
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static boolean isInternal(File envelopeFile) throws FileNotFoundException, IOException {
		// These static helpers inspect the file on every call and do not use the fields cached in
		// an instance.
		return EnvelopeUtils.getEnvelopeType(envelopeFile).isInternal();
	}

	/**
	 * Sprawdza, czy zaszyfrowane dane znajdują się w innym niż ten pliku pliku,
	 * tzn.: czy ten pliku zawiera koperty kryptograficzną i dane tworzą w tym
	 * przypadku osobny plik
	 * 
	 * @param envelopeFile
	 * @return true, jeśli ten pliku zawiera koperty kryptograficzną i zaszyfrowane dane stanowią osobny plik
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static boolean isExternal(File envelopeFile) throws FileNotFoundException, IOException {
		return EnvelopeUtils.getEnvelopeType(envelopeFile).isExternal();
	}

	/**
	 * Sprawdza, czy pliku koperty jest w formacie XML
	 * 
	 * @param envelopeFile
	 * @return true, jeśli jest w formacie XML
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static boolean isXml(File envelopeFile) throws FileNotFoundException, IOException {
		return EnvelopeUtils.isXmlEnvelope(envelopeFile);
	}

	/**
	 * Sprawdza, czy pliku koperty jest w formacie binarnym
	 * 
	 * @param envelopeFile
	 * @return true, jeśli jest w formacie binarnym
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static boolean isBinary(File envelopeFile) throws FileNotFoundException, IOException {
		return EnvelopeUtils.isCMSEnvelope(envelopeFile);
	}

	/**
	 * 
	 * @param f
	 *            plik, który należy zdekodować
	 * @throws PKIException
	 * @throws IOException
	 */
	public FileToDecrypt(File f) throws IOException, PKIException {
		this(f.getPath());
	}
	
	/**
	 * 
	 * @param file	nazwa pliku, który należy zdekodować
	 * @throws PKIException
	 * @throws IOException
	 */
	public FileToDecrypt(String file) throws IOException, PKIException {
		// Order matters: getCipherInfos must set the envelope type before setCryptogramFile, which
		// calls checkReadyToProcess and dereferences that type. getCryptogramFileForEnvelope also
		// receives this object with format and type already filled in.
		super(file);
		setStatus(bundle.getString("FileToDecrypt.toDecrypt"));
		// wyszukuje informacje o wejsciowej kopercie i ustawia pola obiektu atrybutow do deszyfrowania
		getCipherInfos();
		// wyszukuje plik kryptogramu i ustawia w polu obiektu deszyfrowania 
		setCryptogramFile(EnvelopeUtils.getCryptogramFileForEnvelope(this));
	}

	public void setEnvelopeContentType(EnvelopeUtils.EnvelopeType cipherType) {
		this.envelopeContentType = cipherType;
	}

	public EnvelopeUtils.EnvelopeType getEnvelopeContentType() {
		return envelopeContentType;
	}

	public void setEnvelopeFormat(EnvelopeUtils.EnvelopeFormat cipherDataFormat) {
		this.envelopeFormat = cipherDataFormat;
	}

	public EnvelopeUtils.EnvelopeFormat getEnvelopeFormat() {
		return envelopeFormat;
	}

	public void setDecrypted(boolean decrypted) {
		this.decrypted = decrypted;
	}
	
	public boolean isDecrypted() {
		return decrypted;
	}
	
	
	public File getEnvelopeFile() {
		return this;
	}

	/**
	 * Readiness is recomputed on every call, so assigning the cryptogram later updates
	 * readyToProcess.
	 */
	public void setCryptogramFile(File cryptogramFile) {
		this.cryptogramFile = cryptogramFile;
		checkReadyToProcess();
	}
	
	public File getCryptogramFile() {
		return cryptogramFile;
	}
	
	/**
	 * Pobiera i ustawia informacje o wejsciowej kopercie (typ - wewnetrzna lub
	 * zewnetrzna, zawartosc - bynarna lub xml).
	 * 
	 */
	private void getCipherInfos() {
		log.debug("Pobieranie informacji o szyfrze");
		// Detection runs only for a value not yet set. A detection error is logged and replaced
		// with UNKNOWN, so it does not abort the constructor.
		if (getEnvelopeFormat() == null) {
			try {
				setEnvelopeFormat(EnvelopeUtils.getEnvelopeFormat(this));
			} catch (Exception ex) {
				log.error("Bład w trakcie sprawdzania formatu koperty", ex);
				setEnvelopeFormat(EnvelopeUtils.EnvelopeFormat.UNKNOWN);
			}
		}
		if (getEnvelopeContentType() == null) {
			try {
				setEnvelopeContentType(EnvelopeUtils.getEnvelopeType(this));
			} catch (Exception ex) {
				log.error("Bład w trakcie sprawdzania typu koperty", ex);
				setEnvelopeContentType(EnvelopeUtils.EnvelopeType.UNKNOWN);
			}
		}
	}

	/**
	 * Metoda sprawdzajaca czy plik jest juz gotowy do deszyfrowania
	 */
	private void checkReadyToProcess() {
		// czy koperta jest zewnetrzna
		if (getEnvelopeContentType().isExternal()) {
			// For an external envelope the cryptogram must be an existing regular file; a null,
			// missing or directory path leaves the file not ready. Any type whose isExternal() is
			// false counts as ready.
			File cryptogram = getCryptogramFile();
			// jesli plik kryptogramu istnieje wiec jest gotowy do deszyfrowania
			if (cryptogram != null && cryptogram.exists() && cryptogram.isFile()) {
				setReadyToProcess(true);
			} else {
				setReadyToProcess(false);
			}
		} else {
			// jesli koperta jest wewnetrzna to jest gotowy
			setReadyToProcess(true);
		}
	}

	public void setDecryptedFile(File file) {
		decryptedFile = file;
	}

	public File getDecryptedFile() {
		return decryptedFile;
	}

	public void setVerificationStatus(SingleVerificationStatus status) {
		this.status = status;
	}

	public SingleVerificationStatus getVerificationStatus() {
		return status;
	}

	public void setSignatureInfos(List<SignatureInfo> signatureInfo) {
		this.signatureInfo = signatureInfo;
	}

	public List<SignatureInfo> getSignatureInfos() {
		return signatureInfo;
	}

	public void setSignatureFile(File signatureFile) {
		this.signatureFile = signatureFile;
	}

	public File getSignatureFile() {
		return signatureFile;
	}
}
