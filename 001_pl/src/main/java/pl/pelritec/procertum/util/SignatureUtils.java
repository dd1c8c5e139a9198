package pl.pelritec.procertum.util;

import iaik.tsp.TimeStampToken;

import java.io.CharConversionException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

import javax.xml.crypto.dsig.Transform;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.ls.LSException;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.asic.UniASiC;
import pl.pelritec.procertum.asic.UniASiCFactory;
import pl.pelritec.procertum.etsi.SignatureType;
import pl.pelritec.procertum.etsi.UniETSI;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.pdf.UniPDF;
import pl.pelritec.procertum.pdf.UniPDFException;
import pl.pelritec.procertum.pdf.UniPDFFactory;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.procertum.xades.ValidationDataFormat;
import pl.pelritec.xml.XMLUtils;

/**
 * Narzędzia sprawdzające podpisy cyfrowe, ich opakowania i dane podpisywane.
 */
public class SignatureUtils {

	private static final Logger logger = LogManager.getLogger(SignatureUtils.class);

	/**
	 * Search order for findXAdESSignatureForFile: the first existing candidate that parses as
	 * XAdES wins, so reordering can change which file is picked.
	 */
	public static final String[] XADES_SIG_EXTS = new String[] {"xades", "xad", "sign"};
	/**
	 * Search order for findETSISignatureForFile, used after the XAdES candidates have all failed.
	 */
	public static final String[] ETSI_SIG_EXTS = new String[] {"sig", "p7s"};
	public static final String[] ETSI_POLICY_SIG_EXT = new String[] {"spol"};
	public static final String[] XADES_POLICY_SIG_EXT = new String[] {"xml"};
	
	/**
	 * Rodzaje poziomu weryfikacji
	 */
	public static enum VerifyType {
		BES,
		A, X_Type_1, X_Type_2,
		T,
		C,
		XL, XL_Type_1, XL_Type_2
	}

	/**
	 * Metoda konwertująca rodzaj weryfikacji typu typ weryfikacji XAdES-u.
	 * 
	 * @param verifyType rodzaj weryfikacji do przekonwertowania
	 * @return przekonwertowana wartość
	 */
	public static ValidationDataFormat convertToXAdESValidationDataFormat(SignatureUtils.VerifyType verifyType) {
		// A null level maps to null. Levels without a case below throw IllegalArgumentException
		// instead of returning null.
		if(verifyType == null)
			return null;
		
		switch (verifyType) {
		case BES:
			return ValidationDataFormat.XADES;
			
		case T:
			return ValidationDataFormat.XADES_T;
			
		case C:
			return ValidationDataFormat.XADES_C;
			
		case A:
			return ValidationDataFormat.XADES_A;
			
		case X_Type_1:
			return ValidationDataFormat.XADES_X_TYPE_1;
			
		case X_Type_2:
			return ValidationDataFormat.XADES_X_TYPE_2;
			
		case XL:
			return ValidationDataFormat.XADES_X_LONG;
			
		case XL_Type_1:
			return ValidationDataFormat.XADES_X_LONG_TYPE_1;
			
		case XL_Type_2:
			return ValidationDataFormat.XADES_X_LONG_TYPE_2;
			
		default:
			throw new IllegalArgumentException("Unknown VerifyType: " + verifyType);
		}
	}

	/**
	 * Metoda konwertująca rodzaj weryfikacji typu typ weryfikacji PAdES-u.
	 * 
	 * @param verifyType rodzaj weryfikacji do przekonwertowania
	 * @return przekonwertowana wartość
	 */
	public static pl.pelritec.procertum.pdf.ValidationDataFormat convertToPAdESValidationDataFormat(SignatureUtils.VerifyType verifyType) {
		if(verifyType == null)
			return null;
		
		// Only BES, T and XL have a PAdES counterpart. Any other level throws.
		switch (verifyType) {
		case BES:
			return pl.pelritec.procertum.pdf.ValidationDataFormat.PADES;
			
		case T:
			return pl.pelritec.procertum.pdf.ValidationDataFormat.PADES_T;
			
		case XL:
			return pl.pelritec.procertum.pdf.ValidationDataFormat.PADES_LTV;
			
		default:
			throw new IllegalArgumentException("Unknown VerifyType: " + verifyType);
		}
	}

	/**
	 * Metoda konwertująca rodzaj weryfikacji typu typ weryfikacji ASiC-a.
	 * 
	 * @param verifyType rodzaj weryfikacji do przekonwertowania
	 * @return przekonwertowana wartość
	 */
	public static pl.pelritec.procertum.pdf.ValidationDataFormat convertToASICValidationDataFormat(SignatureUtils.VerifyType verifyType) {
		if(verifyType == null)
			return null;
		
		// Maps to the pdf ValidationDataFormat values, and like the PAdES mapping accepts only
		// BES, T and XL.
		switch (verifyType) {
		case BES:
			return pl.pelritec.procertum.pdf.ValidationDataFormat.PADES;
			
		case T:
			return pl.pelritec.procertum.pdf.ValidationDataFormat.PADES_T;
			
		case XL:
			return pl.pelritec.procertum.pdf.ValidationDataFormat.PADES_LTV;
			
		default:
			throw new IllegalArgumentException("Unknown VerifyType: " + verifyType);
		}
	}
	
	/**
	 * Metoda konwertująca rodzaj weryfikacji typu typ weryfikacji CAdESa.
	 * 
	 * @param verifyType rodzaj weryfikacji do przekonwertowania
	 * @return przekonwertowana wartość
	 */
	public static pl.pelritec.procertum.etsi.ValidationDataFormat convertToETSIValidationDataFormat(SignatureUtils.VerifyType verifyType) {
		if(verifyType == null)
			return null;
		
		switch (verifyType) {
		case BES:
			return pl.pelritec.procertum.etsi.ValidationDataFormat.ES;
			
		case T:
			return pl.pelritec.procertum.etsi.ValidationDataFormat.ES_T;
			
		case C:
			return pl.pelritec.procertum.etsi.ValidationDataFormat.ES_C;
			
		case A:
			return pl.pelritec.procertum.etsi.ValidationDataFormat.ES_A;
			
		case X_Type_1:
			return pl.pelritec.procertum.etsi.ValidationDataFormat.ES_X_TYPE_1;
			
		case X_Type_2:
			return pl.pelritec.procertum.etsi.ValidationDataFormat.ES_X_TYPE_2;
		
		case XL:
			return pl.pelritec.procertum.etsi.ValidationDataFormat.ES_X_LONG;
			
		case XL_Type_1:
			return pl.pelritec.procertum.etsi.ValidationDataFormat.ES_X_LONG_TYPE_1;
			
		case XL_Type_2:
			return pl.pelritec.procertum.etsi.ValidationDataFormat.ES_X_LONG_TYPE_2;
			
		default:
			throw new IllegalArgumentException("Unknown VerifyType: " + verifyType);
		}
	}

	/**
	 * Rodzaj formatów podpisywanych danych
	 */
	public static enum SignedDataFormat {
		XML, BINARY
	}

	
	/**
	 * Rodzaje opakowań podpisu
	 */
	public static enum SignType {
		IMPLICIT, ENVELOPED, ENVELOPING, EXPLICIT, DETACHED, UNKNOWN, MIXED;

		/**
		 * MIXED and UNKNOWN are neither external nor internal, so both predicates are false for
		 * them.
		 */
		public boolean isExternal() {
			if (equals(EXPLICIT) || equals(DETACHED))
				return true;
			else
				return false;
		}

		public boolean isInternal() {
			if (equals(IMPLICIT) || equals(ENVELOPED) || equals(ENVELOPING))
				return true;
			else
				return false;
		}

		public boolean isMixed() {
			return equals(MIXED);
		}

		public boolean isUnknown() {
			return equals(UNKNOWN);
		}

		public static SignType fromURI(URI uri) {
			// A blank URI gives ENVELOPED, e.g. "#obj1" gives ENVELOPING and "data.txt" gives
			// DETACHED. A null uri throws NullPointerException.
			if (org.apache.commons.lang3.StringUtils.isBlank(uri.toString()))
				return ENVELOPED;
			else if (uri.toString().startsWith("#"))
				return ENVELOPING;
			else
				return DETACHED;
		}
	}

	/**
	 * Rodzaj formatów podpisu
	 */
	public static enum SignFormat {
		ETSI, PDF, XADES, ASIC, UNKNOWN, INCORRECT;
		
		public boolean isEtsi() {
			return equals(ETSI);
		}
		
		public boolean isPdf() {
			return equals(PDF);
		}
		
		public boolean isXades() {
			return equals(XADES);
		}
		
		public boolean isAsic() {
			return equals(ASIC);
		}	
		
		public boolean isUnknown() {
			return equals(UNKNOWN);
		}
		
		public boolean isIncorrect() {
			return equals(INCORRECT);
		}
	}

	/**
	 * Metoda sprawdzająca i zwracająca format podpisu.
	 * 
	 * @param signatureFile plik podpisu
	 * @return rodzaj formatu podpisu
	 */
	public static SignFormat getSignatureFormat(File signatureFile) {
		// The first match wins, and each check reopens and parses the whole file. Reordering can
		// change the result for a file that more than one parser accepts.
		try {
			if (isXAdESSignature(signatureFile))
				return SignFormat.XADES;
			if (isASiCSignature(signatureFile))
				return SignFormat.ASIC;
			if (isETSISignature(signatureFile))
				return SignFormat.ETSI;
			// Files not named *.pdf are never parsed here. A UniPDFException from a .pdf file
			// gives INCORRECT rather than UNKNOWN.
			if (isPDFSignature(signatureFile))
				return SignFormat.PDF;
			return SignFormat.UNKNOWN;
		} catch (UniPDFException e) {
			return SignFormat.INCORRECT;
		}
	}

	/**
	 * Metoda sprawdzająca i zwracająca rodzaj podpisu.
	 * 
	 * @param signatureFile plik podpisu
	 * @return rodzaj podpisu
	 */
	public static SignType getSignatureType(File signatureFile) {
		return getSignatureType(signatureFile, null);
	}

	/**
	 * Metoda sprawdzająca i zwracająca rodzaj podpisu.
	 * 
	 * @param signatureFile plik podpisu
	 * @param signatureFormat format podpisu
	 * @return rodzaj podpisu
	 */
	public static SignType getSignatureType(File signatureFile, SignFormat signatureFormat) {
		
		SignFormat format = null;
		// Passing a known format skips the detection pass, which parses the file up to four times.
		if(signatureFormat != null)
			format = signatureFormat;
		else
			format = getSignatureFormat(signatureFile);
		
		switch (format) {
		case ETSI:
			// Wykonaj algorytm dla standardu ETSI
			FileInputStream signData = null;
			try {
				signData = new FileInputStream(signatureFile);
				SignatureType signatureType = UniETSIFactory.getInstance().getSignatureType(signData);
				switch (signatureType) {
				case EXPLICIT:
					return SignType.EXPLICIT;
				case IMPLICIT:
					return SignType.IMPLICIT;
				default:
					return SignType.UNKNOWN;
				}
			} catch (Exception e) {
				logger.error("Bład podczas sprawdzania typu podpisu", e);
			} finally {
				IOUtils.closeQuietly(signData);
			}
			break;
		case XADES:

			signData = null;
			try {
				signData = new FileInputStream(signatureFile);
				List<SignatureInfo> signatures = UniXAdESFactory.getInstance().getSignatures(signData);
				// Only the first signature in the file decides the type. An empty list throws here
				// and ends in UNKNOWN.
				SignatureInfo firstSignInfo = signatures.get(0);
				// More than one reference under the first signature is reported as MIXED before
				// any transform is inspected.
				if (firstSignInfo.getSignedDataReferences().size() > 1) {
					return SignType.MIXED;
				} else {

					
					List<SignedDataReference> signedRefs = firstSignInfo.getSignedDataReferences();
					if(null != signedRefs) {
						for (SignedDataReference signedDataReference : signedRefs) {
							List<Transform> transforms = signedDataReference.getTransforms();
							// An enveloped-signature transform on any reference takes precedence
							// over what the reference URI says.
							for (Transform transform : transforms) {
								if("http://www.w3.org/2000/09/xmldsig#enveloped-signature".equals(transform.getAlgorithm()))
									return SignType.ENVELOPED;
							}
						}
					}	

					return SignType.fromURI(((SignedDataReference) firstSignInfo.getSignedDataReferences().get(0)).getURI());
				}
			} catch (Exception e) {
				logger.error("Bład podczas sprawdzania typu podpisu", e);
			} finally {
				IOUtils.closeQuietly(signData);
			}
			break;
		case PDF:
			// PDF signatures are always reported as IMPLICIT without opening the file. ASIC,
			// UNKNOWN and INCORRECT fall to UNKNOWN.
			return SignType.IMPLICIT;
		default:
			return SignType.UNKNOWN;
		}

		return SignType.UNKNOWN;
	}

	/**
	 * Metoda sprawdzająca czy podpis jest formatu CAdES.
	 * 
	 * @param stream strumień danych podpisu
	 * @return <code>true</code> jeżeli podpis jest formatu CAdES, <code>false</code> jeżeli nic się nie zgadza
	 */
	public static boolean isCAdESSignature(InputStream stream) {
		// Tak samo dla standardu ETSI
		return isETSISignature(stream);
	}
	
	/**
	 * Metoda sprawdzająca czy podpis jest formatu CAdES.
	 * 
	 * @param filePath ścieżka pliku podpisu
	 * @return <code>true</code> jeżeli podpis jest formatu CAdES, <code>false</code> jeżeli nic się nie zgadza
	 */
	public static boolean isCAdESSignature(File filePath) {
		// Tak samo dla standardu ETSI
		return isETSISignature(filePath);
	}

	/**
	 * Metoda sprawdzająca czy podpis jest formatu ETSI.
	 * 
	 * @param stream strumień danych podpisu
	 * @return <code>true</code> jeżeli podpis jest formatu ETSI, <code>false</code> jeżeli nic się nie zgadza
	 */
	public static boolean isETSISignature(InputStream stream) {
		UniETSI uniSig = UniETSIFactory.getInstance();
		try {
			// Any exception from the type probe means "not ETSI". The stream is consumed but left
			// open for the caller.
			uniSig.getSignatureType(stream);
			return true;
		} catch (Exception e) {
			logger.debug("Błąd podczas parsowania podpisu ETSI", e);
			return false;
		}
	}

	/**
	 * Metoda sprawdzająca czy plik jest podpisem formatu ETSI.
	 * 
	 * @param filePath ścieżka pliku podpisu
	 * @return <code>true</code> jeżeli plik jest podpisem formatu ETSI, <code>false</code> jeżeli nic się nie zgadza
	 */
	public static boolean isETSISignature(File filePath) {
		FileInputStream in = null;
		try {
			in = FileUtils.openInputStream(filePath);
			return isETSISignature(in);
		} catch (Exception e) {
			logger.debug("Błąd podczas otwierania strumienia danych pliku podpisu ETSI/CAdES", e);
			return false;
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Metoda sprawdzająca czy podpis jest formatu ASiC.
	 * 
	 * @param stream strumień danych podpisu
	 * @return <code>true</code> jeżeli podpis jest formatu ASiC, <code>false</code> jeżeli nic się nie zgadza
	 */
	public static boolean isASiCSignature(InputStream stream) {
		UniASiC uniSig = UniASiCFactory.getInstance();
		try {
			// Being able to list signatures without an exception is the whole ASiC test. The
			// stream is consumed but not closed.
			uniSig.getSignatures(stream);
			return true;
		} catch (Exception e) {
			logger.debug("Błąd podczas parsowania podpisu ASiC", e);
			return false;
		}
	}

	/**
	 * Metoda sprawdzająca czy plik jest podpisem formatu ASiC.
	 * 
	 * @param filePath ścieżka pliku podpisu
	 * @return <code>true</code> jeżeli plik jest podpisem formatu ASiC, <code>false</code> jeżeli nic się nie zgadza
	 */
	public static boolean isASiCSignature(File filePath) {
		FileInputStream in = null;
		try {
			in = FileUtils.openInputStream(filePath);
			return isASiCSignature(in);
		} catch (Exception e) {
			logger.debug("Błąd podczas otwierania strumienia danych pliku podpisu ASiC", e);
			return false;
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Metoda sprawdzająca czy podpis jest formatu PDF.
	 * 
	 * @param stream strumień danych podpisu
	 * @return <code>true</code> jeżeli podpis jest formatu PDF, <code>false</code> jeżeli nic się nie zgadza
	 * @throws UniPDFException
	 */
	public static boolean isPDFSignature(InputStream stream) throws UniPDFException {
		UniPDF uniSig = UniPDFFactory.getInstance();
		try {
			List<SignatureInfo> sigs = uniSig.getSignatures(stream);
			// A parseable PDF with no signatures gives false.
			return sigs != null && !sigs.isEmpty();
		} catch (UniPDFException e) {
			logger.debug("Błąd podczas parsowania podpisu ETSI", e);
			// UniPDFException is rethrown rather than mapped to false, so getSignatureFormat can
			// report INCORRECT.
			throw e;
		} catch (Exception e) {
			logger.debug("Błąd podczas parsowania podpisu ETSI", e);
			return false;
		}
	}

	/**
	 * Metoda sprawdzająca czy plik jest podpisem formatu PDF.
	 * 
	 * @param filePath ścieżka pliku podpisu
	 * @return <code>true</code> jeżeli plik jest podpisem formatu PDF, <code>false</code> jeżeli nic się nie zgadza
	 * @throws UniPDFException
	 */
	public static boolean isPDFSignature(File filePath) throws UniPDFException {
		// The extension test is case-insensitive because the name is lower-cased first, e.g.
		// "A.PDF" passes.
		if (!FilenameUtils.isExtension(filePath.getName().toLowerCase(), "pdf"))
			return false;

		FileInputStream in = null;
		try {
			in = FileUtils.openInputStream(filePath);
			return isPDFSignature(in);
		} catch(UniPDFException e) {
			throw e;
		} catch (Exception e) {
			logger.debug("Błąd podczas otwierania strumienia danych pliku podpisu PDF", e);
			return false;
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Metoda sprawdzająca czy strumień danych jest formatu Time Stamp Token.
	 * 
	 * @param stream strumień danych podpisu
	 * @return <code>true</code> jeżeli strumień danych jest formatu Time Stamp Token, <code>false</code> jeżeli nic się
	 *         nie zgadza
	 */
	public static boolean isTimeStampToken(InputStream stream) {
		try {
			// The whole stream is buffered in memory. The token is only parsed, not verified, so
			// any structurally valid token returns true.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			IOUtils.copy(stream, bos);
			new TimeStampToken(bos.toByteArray());
			return true;
		} catch (Exception e) {
			logger.debug("Błąd podczas parsowania znacznika czasu", e);
			return false;
		}
	}

	/**
	 * Metoda sprawdzająca czy plik jest formatu Time Stamp Token.
	 * 
	 * @param filePath ścieżka pliku znacznika czasu
	 * @return <code>true</code> jeżeli plik jest formatu Time Stamp Token, <code>false</code> jeżeli nic się nie zgadza
	 */
	public static boolean isTimeStampToken(File filePath) {
		FileInputStream in = null;
		try {
			in = FileUtils.openInputStream(filePath);
			return isTimeStampToken(in);
		} catch (Exception e) {
			logger.debug("Błąd podczas otwierania strumienia danych pliku znacznika czasu", e);
			return false;
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Metoda sprawdzająca czy strumień danych jest podpisem formatu XAdES.
	 * 
	 * @param stream strumień danych podpisu
	 * @return <code>true</code> jeżeli strumień danych jest podpisem formatu XAdES, <code>false</code> jeżeli nic się nie
	 *         zgadza
	 */
	public static boolean isXAdESSignature(InputStream stream) {
		XMLReader xmlReader = XMLUtils.getXMLReader();
		try {
			XmlSignatureHandler h = new XmlSignatureHandler();
			xmlReader.setContentHandler(h);
			// DefaultHandler ignores warnings and recoverable errors and throws only on fatal
			// ones, which makes malformed XML return false.
			xmlReader.setErrorHandler(new DefaultHandler());
			// These features stop the parser from loading external DTDs or entities while probing
			// an arbitrary file. A reader that rejects a feature throws SAXException here, which
			// also yields false.
			xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$ 
			// Nie rozwiązuj zewnętrznych encji
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			xmlReader.parse(new InputSource(stream));
			// Only an XMLDSig Signature element that both opens and closes counts. XAdES-specific
			// properties are not checked.
			return h.hasCompleteSignature();
		} catch (SAXException e) {
			logger.debug("", e);
			return false;
		} catch (CharConversionException e) {
			logger.debug("", e);
			return false;
		} catch (IOException e) {
			logger.debug("", e);
			return false;
		} catch (LSException e) {
			logger.debug("", e);
			return false;
		}
	}

	/**
	 * Metoda sprawdzająca czy plik jest formatu XAdES.
	 * 
	 * @param filePath ścieżka pliku podpisu
	 * @return <code>true</code> jeżeli plik jest formatu XAdES, <code>false</code> jeżeli nic się nie zgadza
	 */
	public static boolean isXAdESSignature(File filePath) {
		FileInputStream in = null;
		try {
			in = FileUtils.openInputStream(filePath);
			return isXAdESSignature(in);
		} catch (Exception e) {
			logger.debug("Błąd podczas otwierania strumienia danych pliku podpisu XAdES", e);
			return false;
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
	
	/**
	 * Handler SAX sprawdzający, czy dokument zawiera element &lt;Signature&gt; z przestrzeni nazw XMLDSig
	 * (znacznik otwierający i zamykający).
	 */
	static class XmlSignatureHandler extends DefaultHandler {
		/**
		 * zmienna wskazująca na fakt czy napotkano znacznik otwierający &lt;Signature&gt;
		 */
		private boolean signatureStarted;
		
		/**
		 * zmienna wskazująca na fakt czy napotkano znacznik zamykający &lt;Signature&gt;
		 */
		private boolean signatureEnded;
		
		/**
		 * kontruktor
		 */
		public XmlSignatureHandler() {
			super();
			signatureStarted = false;
			signatureEnded = false;
		}
		

		/**
		 * Metoda oznajmiająca czy plik był podpisem formatu XML.<br><br>
		 * Plik uznawany jest za podpis formatu XML jeśli zawiera znaczniki otwierające oraz zamykające element
		 * &lt;Signature&gt;
		 * 
		 * @return <code>true</code> plik zawiera element &lt;Signature&gt; wraz ze znacznikiem zamykającym
		 */
		public boolean hasCompleteSignature() {
			return signatureStarted && signatureEnded;
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Matching on namespace URI and local name needs a namespace-aware reader. Without
			// namespace processing, uri is empty and nothing ever matches.
			if ("Signature".equals(localName) && ("http://www.w3.org/2000/09/xmldsig#".equals(uri))) {
				signatureEnded = true;
			}
		}
		
		@Override
		public void startElement(String uri, String localName, String qname, Attributes attributes) throws SAXException {
			// The flags are never reset, so any complete Signature element anywhere in the
			// document, nested or not, satisfies the check.
			if ("Signature".equals(localName) && ("http://www.w3.org/2000/09/xmldsig#".equals(uri))) {
				signatureStarted = true;
			}

		}
	}

	/**
	 * Metoda wyszukująca plik podpisu standardu XAdES.
	 * 
	 * @param filePath ścieżka pliku do wyszukania pliku podpisu
	 * @return plik podpisu XAdES lub <code>null</code> jeżeli nie znaleziono
	 */
	public static File findXAdESSignatureForFile(File filePath) {
		if ((filePath == null) || (!filePath.isFile()))
			return null;

		// The candidate is the full name plus a suffix, e.g. "/d/a.txt" is tried as
		// "/d/a.txt.xades", then ".xad", then ".sign".
		String name = filePath.getAbsolutePath();
		for (String ext : XADES_SIG_EXTS) {
			// Entries may be listed with or without a leading dot.
			if (!ext.startsWith(".")) { //$NON-NLS-1$
				ext = "." + ext; //$NON-NLS-1$
			}
			File signatureFile = new File(name + ext);

			if (signatureFile.exists() && isXAdESSignature(signatureFile)) {
				return signatureFile;
			}
		}

		return null;
	}

	/**
	 * Metoda wyszukująca plik podpisu standardu ETSI.
	 * 
	 * @param filePath ścieżka pliku do wyszukania pliku podpisu
	 * @return plik podpisu ETSI lub <code>null</code> jeżeli nie znaleziono
	 */
	public static File findETSISignatureForFile(File filePath) {
		if ((filePath == null) || (!filePath.isFile()))
			return null;
		
		String name = filePath.getAbsolutePath();
		for (String ext : ETSI_SIG_EXTS) {
			if (!ext.startsWith(".")) { //$NON-NLS-1$
				ext = "." + ext; //$NON-NLS-1$
			}
			File signatureFile = new File(name + ext);
			
			if (signatureFile.exists() && isETSISignature(signatureFile)) {
				return signatureFile;
			}
		}
		
		return null;
	}

	
	/**
	 * Metoda wyszukująca plik podpisu.
	 * 
	 * @param filePath ścieżka pliku do wyszukania pliku podpisu
	 * @return plik podpisu wiadomości lub <code>null</code> jeżeli nie znaleziono
	 */
	public static File findSignatureForFile(File filePath) {
		if ((filePath == null) || (!filePath.isFile()))
			return null;
		
		// When both kinds of companion file exist, the XAdES one is preferred.
		File xadesSign = findXAdESSignatureForFile(filePath);
		if (xadesSign!=null) {
			return xadesSign;
		} else {
			File etsiSign = findETSISignatureForFile(filePath);
			if (etsiSign != null) {
				return etsiSign;
			}
		}
		
		return null;
	}

	/**
	 * Metoda wyszukująca plik podpisanych danych dla pliku podpisu XAdES lub ETSI - plik o ścieżce pliku podpisu
	 * bez rozszerzenia.
	 * 
	 * @param filePath ścieżka pliku podpisu
	 * @return plik podpisanych danych lub <code>null</code> jeżeli nie znaleziono
	 */
	public static File findSignedFileForSignature(File filePath) {
		if ((filePath == null) || (!filePath.isFile()))
			return null;

		// The inverse of the find*SignatureForFile methods: "/d/a.txt.xades" maps to "/d/a.txt".
		// The last extension is stripped whatever it is, but only for files that parse as XAdES or
		// ETSI.
		if (isXAdESSignature(filePath) || isETSISignature(filePath)) {
			String name = FilenameUtils.removeExtension(filePath.getAbsolutePath());

			File dataFile = new File(name);
			if (dataFile.exists()) {
				return dataFile;
			}
		}
		return null;
	}

	/**
	 * Metoda pozwalająca wyłuskać z pliku podpisu XAdES lub ETSI dane przez niego obejmowane
	 * @param signature plik podpisu, musi to byc oryginalny podpis wewnetrzny
	 * @param outputFile plik wynikowy
	 * @param SignedDataReferenceId  Id elementu dereferencji  obejmujacego dane 
	 * @param overrideFileOnExit wartość <code>true</code> jeżeli plik wynikowy ma zostać usunięty przy zakończeniu działania JVM, w przeciwnym razie <code>false</code>
	 * @throws IOException
	 * @throws PKIException
	 */
	public static void exportSignatureContent(File signature, File outputFile, String SignedDataReferenceId, boolean overrideFileOnExit) throws IOException, PKIException {
			
		// Type detection runs its own format detection, so the signature file is parsed again
		// below.
		SignatureUtils.SignType signatureType = SignatureUtils.getSignatureType(signature);
	
		if (signatureType.isUnknown()) {
			throw new IOException("Unknown signature type");
		}

		// Only IMPLICIT, ENVELOPED, ENVELOPING or MIXED signatures get past this point.
		if ((signatureType.isInternal() || signatureType.isMixed()) == false) {
			throw new IOException("Could export data only from internal signature");
		}
		
		SignatureUtils.SignFormat signFormat = SignatureUtils.getSignatureFormat(signature);
		if(signFormat.isUnknown()){
			throw new IOException("Unknown signature format");
		}
		
		// ETSI content cannot be selected by reference id, so a non-blank id is rejected.
		if(signFormat.isEtsi()) {
			if (org.apache.commons.lang3.StringUtils.isNotBlank(SignedDataReferenceId))
				throw new IOException("Couldn't refer to signed data in ETSI signature by resource id");
		}
		if(signFormat.isXades()) {
			// A mixed XAdES signature has several references, so an id is required to pick one.
			if(signatureType.isMixed() && org.apache.commons.lang3.StringUtils.isBlank(SignedDataReferenceId)) {
				throw new IOException("To export data from mixed XAdES signature resource id must be not-blank");
			}
		}
		
		// With a blank id, only XAdES and ETSI write output. For any other format nothing is
		// written and no exception is thrown.
		if (org.apache.commons.lang3.StringUtils.isBlank(SignedDataReferenceId)) {
			if (signFormat.isXades()) {
				UniXAdES uniSign = null;
				FileInputStream is = null;
				ByteArrayOutputStream bos = null;
				FileOutputStream os = null;
				try {
					uniSign = UniXAdESFactory.getInstance();
					is = new FileInputStream(signature);
					bos = new ByteArrayOutputStream();
					// All content is buffered before outputFile is opened, so a failure in
					// getContent leaves outputFile untouched.
					uniSign.getContent(is, bos);
					IOUtils.closeQuietly(is);
					os = new FileOutputStream(outputFile);
					IOUtils.write(bos.toByteArray(), os);
					IOUtils.closeQuietly(os);
					// When true, the output is deleted at JVM exit.
					if (overrideFileOnExit)
						FileUtils.forceDeleteOnExit(outputFile);
				} finally {
					IOUtils.closeQuietly(is);
					IOUtils.closeQuietly(bos);
					// Repeating closeQuietly after the early closes is harmless; these calls cover
					// the exception paths.
					IOUtils.closeQuietly(os);
				}

			} else if (signFormat.isEtsi()) {
				UniETSI uniSign = null;
				FileInputStream is = null;
				ByteArrayOutputStream bos = null;
				FileOutputStream os = null;
				try {
					uniSign = UniETSIFactory.getInstance();
					is = new FileInputStream(signature);
					bos = new ByteArrayOutputStream();
					uniSign.getContent(is, bos);
					IOUtils.closeQuietly(is);
					os = new FileOutputStream(outputFile);
					IOUtils.write(bos.toByteArray(), os);
					IOUtils.closeQuietly(os);
					if (overrideFileOnExit)
						FileUtils.forceDeleteOnExit(outputFile);
				} finally {
					IOUtils.closeQuietly(is);
					IOUtils.closeQuietly(bos);
					IOUtils.closeQuietly(os);
				}
			}
		} else {		
			// With a non-blank id, content is always taken from the first signature's reference
			// with that id.
			UniXAdES uniSign = null;
			FileInputStream is = null;
			ByteArrayOutputStream bos = null;
			FileOutputStream os = null;
			try {
				
				uniSign = UniXAdESFactory.getInstance();
				
				is = new FileInputStream(signature);
				List<SignatureInfo> signature1 = uniSign.getSignatures(is);
	
				if(signature1.size() < 1) {
					throw new IllegalStateException("There are no signatures in file: " + signature.getAbsolutePath());
				}
				IOUtils.closeQuietly(is);
				
				is = new FileInputStream(signature);
				bos = new ByteArrayOutputStream();
				uniSign.getContent(is, signature1.get(0).getId(), SignedDataReferenceId, bos);
				
				IOUtils.closeQuietly(is);
				os = new FileOutputStream(outputFile);
				IOUtils.write(bos.toByteArray(), os);
				IOUtils.closeQuietly(os);
				if (overrideFileOnExit)
					FileUtils.forceDeleteOnExit(outputFile);
			} finally {
				IOUtils.closeQuietly(is);
				IOUtils.closeQuietly(bos);
				IOUtils.closeQuietly(os);
			}
		}
		
	}
}
