package pl.pelritec.swing.table;

import iaik.xml.crypto.utils.URIException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.Transform;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.etsi.SignatureType;
import pl.pelritec.procertum.etsi.UniETSI;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.pdf.UniPDF;
import pl.pelritec.procertum.pdf.UniPDFFactory;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;

/**
 * Reprezentacja pliku podpisu do weryfikacji
 * 
 */
public class FileToVerify extends FileToProcess {

	private static final long				serialVersionUID			= -9043774595102681672L;
	private static final Logger				log							= LogManager.getLogger(FileToVerify.class);
	private boolean							verified;
	private SignatureUtils.SignType				signatureContentType;
	private SignatureUtils.SignFormat				signatureType;
	private File							signedDocumentFile			= null;
	private String							signedDocumentFileName		= null;
	private boolean							allowChangeSignedDocumentType = true;
	private String							signedDocumentType			= "";
	private SingleVerificationStatus		verificationStatus			= null;
	private final List<SignatureInfo>				signatureInfos		= new ArrayList<SignatureInfo>();
	private final List<SignatureInfo>				unmodifiableSignatureInfos = Collections.unmodifiableList(signatureInfos);

	/**
	 * @return the allowChangeSignedDocumentType
	 */
	public boolean isAllowChangeSignedDocumentType() {
		return allowChangeSignedDocumentType;
	}

	/**
	 * @param allowChangeSignedDocumentType
	 *            the allowChangeSignedDocumentType to set
	 */
	public void setAllowChangeSignedDocumentType(boolean allowChangeSignedDocumentType) {
		this.allowChangeSignedDocumentType = allowChangeSignedDocumentType;
	}

	/**
	 * Sprawdza czy podany obiekt jest plikiem podpisu ETSI
	 * 
	 * @param file
	 *            Obiekt pliku
	 * @return true jeśli podany plik jest podpisem ETSI, false w przeciwnym
	 *         razie
	 * @throws FileNotFoundException
	 */
	public static boolean isEtsiSignature(File file) throws FileNotFoundException {
		log.debug("Sprawdzanie czy plik jest podpisem ETSI");
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			if (SignatureUtils.isCAdESSignature(in)) {
				log.debug("Sprawdzany plik jest podpisem ETSI");
				return true;
			}
		} finally {
			IOUtils.closeQuietly(in);
		}
		log.debug("Sprawdzany plik nie jest podpisem ETSI");
		return false;
	}

	/**
	 * Sprawdza czy podany obiekt jest plikiem podpisu XAdES
	 * 
	 * @param file
	 *            Obiekt pliku
	 * @return true jeśli podany plik jest podpisem XAdES, false w przeciwnym
	 *         razie
	 * @throws FileNotFoundException
	 */
	public static boolean isXAdESSignature(File file) throws FileNotFoundException {
		log.debug("Sprawdzanie czy plik jest podpisem XAdES");
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			if (SignatureUtils.isXAdESSignature(in)) {
				log.debug("Sprawdzany plik jest podpisem XAdES");
				return true;
			}
		} finally {
			IOUtils.closeQuietly(in);
		}
		log.debug("Sprawdzany plik nie jest podpisem XAdES");
		return false;
	}

	/**
	 * Inicjalizacja obiektu.
	 * 
	 * @param f
	 *            Obiekt pliku.
	 * @throws IOException
	 * @throws PKIException
	 */
	public FileToVerify(File f) throws IOException, PKIException {
		this(f.getPath());
	}

	/**
	 * Inicjalizacja obiektu.
	 * 
	 * @param pathname
	 *            Ścieżka pliku.
	 * @throws IOException
	 * @throws PKIException
	 */
	public FileToVerify(String pathname) throws IOException, PKIException {
		super(pathname);
		// na starcie tworzenia obiektu status pliku powinien byc toVerify
		setStatus(bundle.getString("FileToVerify.toVerify"));
		setSignatureContentType(SignatureUtils.SignType.UNKNOWN);
		setSignatureType(SignatureUtils.SignFormat.UNKNOWN);
		loadSignatureInfos();
	}

	public List<SignatureInfo> getSignatureInfos() {
		return unmodifiableSignatureInfos;
	}

	/**
	 * Eksport zawartości podpisu do pliku (tylko dla XAdES)
	 * 
	 * @param file
	 *            Plik docelowy
	 * @param resourceId
	 *            Identyfikator Resources/Resource element (Object)
	 * @param deleteOnExit
	 *            zaznaczenie atrybutu tymczasowości pliku
	 * @throws IOException
	 * @throws PKIException
	 */
	public void exportSignatureContent(File file, String resourceId, boolean deleteOnExit)
			throws IOException, PKIException {
		if (!getSignatureType().equals(SignatureUtils.SignFormat.XADES)) {
			throw new IllegalArgumentException("Eksport danych działa tylko dla podpisów XAdES");
		}
		if (!(getSignatureContentType().isInternal() || getSignatureContentType().equals(SignatureUtils.SignType.MIXED))) {
			throw new IllegalArgumentException("Eksport danych działa tylko dla podpisów wewnętrznych");
		}
		if (null == resourceId) {
			throw new IllegalArgumentException("Resource ID nie może być null");
		}
		FileInputStream signatureStream = null;
		ByteArrayOutputStream tmpOutputStream = null;
		FileOutputStream contentOutputStream = null;
		try {
			if (signatureInfos.size() < 1) {
				throw new IllegalStateException("Brak sygnatur w podpisie " + getName());
			}
			signatureStream = new FileInputStream(this);
			tmpOutputStream = new ByteArrayOutputStream();
			UniXAdES xades = UniXAdESFactory.getInstance();
			// pobierz z podpisu zawartosc pierwszej sygnatury
			xades.getContent(signatureStream, signatureInfos.get(0).getId(), resourceId, tmpOutputStream);
			IOUtils.closeQuietly(signatureStream);
			contentOutputStream = new FileOutputStream(file);
			IOUtils.write(tmpOutputStream.toByteArray(), contentOutputStream);
			IOUtils.closeQuietly(contentOutputStream);
			if (deleteOnExit) {
				FileUtils.forceDeleteOnExit(file);
			}
		} finally {
			IOUtils.closeQuietly(signatureStream);
			IOUtils.closeQuietly(tmpOutputStream);
			IOUtils.closeQuietly(contentOutputStream);
		}
	}

	/*FIXME: obsłużyć przypadek gdy istnieje więcej niż jedna sygnatura w podpisie*/
	public void exportSignatureContent(File file, boolean deleteOnExit) throws IOException, PKIException {

		if (!getSignatureContentType().isInternal())
			throw new IllegalArgumentException("Eksport danych działa tylko dla podpisów wewnętrznych");
		FileInputStream signatureStream = null;
		FileOutputStream contentOutputStream = null;
		try {
			signatureStream = new FileInputStream(this);
			contentOutputStream = new FileOutputStream(file);
			// jeśli XAdES to dane nie są ograniczone tylko do obiektu Resource
			if (getSignatureType().equals(SignatureUtils.SignFormat.XADES)) {
				UniXAdES xades = UniXAdESFactory.getInstance();
				xades.getContent(signatureStream, contentOutputStream);
			}
			// dla PDF podpisanym dokumentem jest sam plik podpisu
			else if (getSignatureType().equals(SignatureUtils.SignFormat.PDF)) {
				IOUtils.copy(signatureStream, contentOutputStream);
			}
			// w przeciwnym razie zawartość pobierana jest z podpisu ETSI
			else {
				UniETSI etsi = UniETSIFactory.getInstance();
				etsi.getContent(signatureStream, contentOutputStream);
			}
			if (deleteOnExit) {
				FileUtils.forceDeleteOnExit(file);
			}
			setSignedDocumentFile(file);
		} finally {
			IOUtils.closeQuietly(signatureStream);
			IOUtils.closeQuietly(contentOutputStream);
		}
	}

	/**
	 * Eksport zawartości wewnętrznej podpisu do pliku, jeśli to możliwe. Działa
	 * tylko dla podpisów wewnętrznych.
	 * 
	 * @param file
	 *            Plik docelowy.
	 * @throws IOException
	 *             ,PKIException
	 */
	public void exportSignatureContent(File file) throws IOException, PKIException {

		exportSignatureContent(file, false);
	}

	private void getETSISignatureInfos() throws PKIException, IOException {
		FileInputStream is = null;
		try {
			UniETSI etsi = UniETSIFactory.getInstance();
			is = new FileInputStream(getPath());
			SignatureType st = etsi.getSignatureType(is);
			IOUtils.closeQuietly(is);
			is = new FileInputStream(getPath());
			signatureInfos.clear();
			signatureInfos.addAll(etsi.getSignatures(is));
			IOUtils.closeQuietly(is);
			SignatureInfo si = signatureInfos.get(0);
			String filename = si.getContentFileName();
			switch (st) {
			case EXPLICIT:
				signatureContentType = SignatureUtils.SignType.EXPLICIT;
				// jeśli wyłuskano z podpisu nazwę pliku to nie zezwalaj na
				// zmianę
				if (filename != null) {
					setAllowChangeSignedDocumentType(false);
					setSignedDocumentFileName(filename);
					setSignedDocumentType(FilenameUtils.getExtension(filename));
				}
				// inaczej, usuń z nazwy podpisu rozszerzenie
				// zezwól na zmiane
				else {
					setAllowChangeSignedDocumentType(true);
					setSignedDocumentFileName(FilenameUtils.removeExtension(getName()));
					setSignedDocumentType(FilenameUtils.getExtension(getSignedDocumentFileName()));
				}
				// szukaj podpisanego dokumentu w katalogu podpisu
				File document = new File(getParent(), getSignedDocumentFileName());
				if (document.exists() && document.isFile()) {
					setSignedDocumentFile(document);
					setReadyToProcess(true);
				} else {
					setSignedDocumentFile(null);
					setReadyToProcess(false);
				}
				break;
			case IMPLICIT:
				signatureContentType = SignatureUtils.SignType.IMPLICIT;
				setAllowChangeSignedDocumentType(false);
				setSignedDocumentFile(null);
				if (filename != null) {
					setSignedDocumentFileName(filename);
					setSignedDocumentType(FilenameUtils.getExtension(filename));
				} else {
					setSignedDocumentFileName(FilenameUtils.removeExtension(getName()));
					setSignedDocumentType(FilenameUtils.getExtension(getSignedDocumentFileName()));
				}
				setReadyToProcess(true);
				break;
			}
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	private void getXAdESSignatureInfos() throws IOException, PKIException {
		FileInputStream is = null;
		try {
			UniXAdES xades = UniXAdESFactory.getInstance();
			is = new FileInputStream(this);
			signatureInfos.clear();
			signatureInfos.addAll(xades.getSignatures(is));
			IOUtils.closeQuietly(is);
			// pobierz pierwszą sygnaturę
			SignatureInfo si = signatureInfos.get(0);
			// jesli mamy wiecej niz jedna referencje, to ustalenie typu podpisu
			// jest niemozliwe (zadna nie wskazuje jednoznacznie)
			if (si.getSignedDataReferences().size() > 1) {
				signatureContentType = SignatureUtils.SignType.MIXED;
				// FIXME: ustalenie jakiego typu są podpisane dokumenty dla
				// referencji
				setReadyToProcess(true);
			} else {
				// zakladamy ze jezeli jedna z deklaracji transformacji zawiera
				// enveloped-signature to sygnatura jest wewnetrzna (nie musi
				// odwolywac sie do elementu tg Object (czyli zadna)) - wiec URI moze
				// nie istniec
				SignatureUtils.SignType st = null;
				List<SignedDataReference> references = si.getSignedDataReferences(); // wszystkie
				if (null != references) {
					for (SignedDataReference reference : references) {
						for (Transform transform : reference.getTransforms()) {
							if ("http://www.w3.org/2000/09/xmldsig#enveloped-signature".equals(transform.getAlgorithm())) {
								st = SignatureUtils.SignType.ENVELOPED;
							}
						}
					}
				}
				URI uri = ((SignedDataReference) si.getSignedDataReferences().get(0)).getURI(); //pierwsza (i jedyna)
				String filename = ((SignedDataReference) si.getSignedDataReferences().get(0)).getContentFileName();
				if (st == null) {
					st = SignatureUtils.SignType.fromURI(uri);
				} // w przeciwnym wypadku typ jest juz znany bo referencja
				  // wskazywala enveloped-signature
				switch (st) {
					case ENVELOPED:
						signatureContentType = SignatureUtils.SignType.ENVELOPED;
						setSignedDocumentFile(this);
						setSignedDocumentFileName(getName());
						setSignedDocumentType(FilenameUtils.getExtension(getName()));
						setReadyToProcess(true);
						break;
					case ENVELOPING:
						signatureContentType = SignatureUtils.SignType.ENVELOPING;
						setAllowChangeSignedDocumentType(false);
						setSignedDocumentFile(null);
						if (filename != null) {
							setSignedDocumentFileName(filename);
							setSignedDocumentType(FilenameUtils.getExtension(filename));
						} else {
							setSignedDocumentFileName(FilenameUtils.removeExtension(getName()));
							setSignedDocumentType(FilenameUtils.getExtension(getSignedDocumentFileName()));
						}
						setReadyToProcess(true);
						break;
					case DETACHED:
						signatureContentType = SignatureUtils.SignType.DETACHED;
						setAllowChangeSignedDocumentType(false);
						setSignedDocumentFile(null);
						if (filename != null) {
							setAllowChangeSignedDocumentType(false);
							setSignedDocumentFileName(filename);
							setSignedDocumentType(FilenameUtils.getExtension(filename));
						} else {
							setAllowChangeSignedDocumentType(true);
							String detachedFilename = getDetachedFilename(uri);
							setSignedDocumentFileName(detachedFilename);
							setSignedDocumentType(FilenameUtils.getExtension(detachedFilename));
						}

						String decodedURI = getSignedDocumentFileName(); //ustawione powyzej
						String scheme = uri.getScheme();
						log.debug("Reference URI wskazuje na: " + decodedURI);
						boolean isUriOK = false;
						// startuje proba sparsowania uri
						if (StringUtils.isBlank(scheme)) {
							File document = null;
							// wtedy moze byc tylko relatywny wiec dopinamy sciezke
							document = new File(getParent(), decodedURI);
							if (!document.exists()) {
								URLCodec codec = new URLCodec();
								try {
									String decodedFilename = codec.decode(decodedURI, "UTF-8");
									if (new File(FilenameUtils.concat(getParent(), decodedFilename)).exists()) {
										document = new File(getParent(), decodedFilename);
									}
								} catch (Exception e) {
									log.warn("Błąd podczas dekodowania nazwy pliku", e);
								}
							}
							if (document.exists()) { //sprawdzamy relatywnie
								isUriOK = true;
								setSignedDocumentFile(document);
								setReadyToProcess(true);
								log.debug("Podpisany plik znajduje sie w tym samym katalogu co podpis");
							} else {
								log.warn("Podpisany dokument ({}) nie został odnaleziony", document);
							}
						} else {
							// dozwolony jest tylko schemat file
							if (StringUtils.isNotBlank(scheme)) {
								// tylko file jako schemat
								if ("file".equalsIgnoreCase(scheme) == false) {
									// rzucamy error
									throw new FileNotFoundException(formatBlockedExternalReference(uri));
								}
								File document = new File(uri);
								if (document.exists()) {
									isUriOK = true;
									setReadyToProcess(true);
									setSignedDocumentFile(document);
									log.debug("Podpisany plik, na który wskazuje referencja istnieje");
								} else {
									setSignedDocumentFile(null);
									log.warn("Podpisany plik, na który wskazuje referencja nieistnieje: " + document);
								}
							}
						}
						if (false == isUriOK) {
							log.info("Nie można odnaleźć podpisanego pliku w tym samym katalogu co podpis");
							setSignedDocumentFile(null);
						}
						break;
				}
			}
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * Wyznacza nazwę pliku, na który wskazuje referencja 
	 * @param uri URI
	 * @return Nazwa pliku lub nazwa podpisu
	 * @throws PKIException
	 */
	private String getDetachedFilename(URI uri) throws PKIException {
		String filename = null;
		try {
			// trzeba z typu apache visitora przerobic na "normalnego"
			String refURI = uri.toString();
			filename = new iaik.xml.crypto.utils.URI(refURI).toUnescapedString();
		} catch (RuntimeException e) {
			filename = uri.toString();
		} catch (URIException e) {
			throw new PKIException(e);
		}
		if (filename == null) {
			filename = FilenameUtils.removeExtension(getName());
		}
		return filename;
	}

	/**
	 * @param uri
	 *            zablokowana referencja zewnętrzna
	 * @return komunikat o zablokowanej referencji
	 */
	private String formatBlockedExternalReference(URI uri) {
		return bundle.getString("FileToVerify.externalReferenceBlocked").replace("%0", uri.toString());
	}

	public String getSignedDocumentType() {
		return signedDocumentType;
	}

	public void setSignedDocumentType(String signedDocumentType) {
		this.signedDocumentType = signedDocumentType;
	}

	public SignatureUtils.SignType getSignatureContentType() {
		return signatureContentType;
	}

	/**
	 * ładuje informację SignatureInfos
	 * 
	 * @throws IOException
	 * @throws PKIException
	 */
	private void loadSignatureInfos() throws IOException, PKIException {
		log.debug("Sprawdzanie formatu podpisu");
		SignatureUtils.SignFormat format = SignatureUtils.getSignatureFormat(this);
		setSignatureType(format);
		switch (format) {
		case XADES:
			getXAdESSignatureInfos();
			break;
		case ETSI:
			getETSISignatureInfos();
			break;
		case PDF:
			getPDFSignatureInfos();
			break;
		case UNKNOWN:
		case INCORRECT:
			throw new IllegalArgumentException(String.format("Plik '%s' nie jest poprawnym plikiem podpisu", getAbsoluteFile()));
		}
	}

	private void getPDFSignatureInfos() throws PKIException, IOException {
		FileInputStream is = null;
		try {
			UniPDF pdf = UniPDFFactory.getInstance();
			is = new FileInputStream(getPath());
			signatureInfos.clear();
			signatureInfos.addAll(pdf.getSignatures(is));
			signatureContentType = SignatureUtils.SignType.IMPLICIT;
			setAllowChangeSignedDocumentType(false);
			setSignedDocumentFile(this);
			setSignedDocumentFileName(getName());
			setSignedDocumentType(FilenameUtils.getExtension(getName()));
			setReadyToProcess(true);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	public SignatureUtils.SignFormat getSignatureType() {
		return signatureType;
	}

	public File getSignedDocumentFile() {
		return signedDocumentFile;
	}

	public void setSignatureContentType(SignatureUtils.SignType signatureContentType) {
		this.signatureContentType = signatureContentType;
	}

	public void setSignatureType(SignatureUtils.SignFormat signatureType) {
		this.signatureType = signatureType;
	}

	public void setSignedDocumentFile(File signedDocumentFile) {
		this.signedDocumentFile = signedDocumentFile;
		if (signedDocumentFile != null && signedDocumentFile.exists()) {
			setReadyToProcess(true);
		} else {
			setReadyToProcess(false);
		}
	}

	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	@Override
	public String getStatus() {
		return isReadyToProcess() ? super.getStatus() : bundle.getString("FileToVerify.notReadyToVerify");
	}

	/**
	 * @param signedDocumentFileName
	 *            the signedDocumentFileName to set
	 */
	public void setSignedDocumentFileName(String signedDocumentFileName) {
		this.signedDocumentFileName = signedDocumentFileName;
	}

	/**
	 * @return the signedDocumentFileName
	 */
	public String getSignedDocumentFileName() {
		return signedDocumentFileName;
	}

	/**
	 * @return the verificationStatus
	 */
	public SingleVerificationStatus getVerificationStatus() {
		return verificationStatus;
	}

	/**
	 * @param verificationStatus
	 *            the verificationStatus to set
	 */
	public void setVerificationStatus(SingleVerificationStatus verificationStatus) {
		this.verificationStatus = verificationStatus;
	}

}
