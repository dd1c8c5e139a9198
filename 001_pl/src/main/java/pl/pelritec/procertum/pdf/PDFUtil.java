/*
 * Static helpers that read signature data from a PDF's form fields. The stream overloads parse a
 * new PdfReader on each call. Lookups by name scan the set from
 * SignaturePDFUtil.getSignatureNames, throw IllegalArgumentException when the document has no
 * signatures or none with that name, and wrap every other failure in UniPDFException. The
 * timestamp helpers find the first document timestamp after a named signature and parse its
 * contents; PAdES_LTV_Verifier uses them when a signature carries no timestamp of its own.
 */
package pl.pelritec.procertum.pdf;

import com.lowagie.text.exceptions.InvalidPdfException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfString;

import iaik.asn1.CodingException;
import iaik.cms.CMSParsingException;
import iaik.tsp.TimeStampToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;

import pl.pelritec.itext.ext.SignaturePDFUtil;

public class PDFUtil {

	public static Set<String> getSignatureNames(InputStream in) throws IOException {
		try {
			// An unparsable file surfaces as IllegalArgumentException; other I/O errors propagate
			// unchanged.
			return SignaturePDFUtil.getSignatureNames(new PdfReader(in).getAcroFields());
		} catch (InvalidPdfException e) {
			throw new IllegalArgumentException("Unsupported PDF file", e);
		}
	}

	/**
	 * Pobranie z dokumentu PDF miejsca podpisu.
	 * @param in wejściowy PDF
	 * @param signName nazwa na polu formularza dla podpisu
	 * @return miejsce podpisu
	 */
	public static String getLocation(InputStream in, String signName) throws IOException, UniPDFException {
		try {
			AcroFields af = new PdfReader(in).getAcroFields();

			Set<String> names = SignaturePDFUtil.getSignatureNames(af);
			if (names.isEmpty()) {
				throw new IllegalArgumentException("No signatures found in document");
			}
			for (String n : names) {
				if (n.equals(signName)) {
					// If the signature dictionary has no Location string, the toString call fails
					// and the catch-all below reports that as UniPDFException; getReason behaves
					// the same for Reason.
					String location = af.getSignatureDictionary(n).getAsString(PdfName.LOCATION).toString();
					return location;
				}
			}
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			throw new UniPDFException(e);
		}
		// Reached only when signatures exist but none has the requested name.
		throw new IllegalArgumentException("No signatures with id '" + signName + "' found in document");
	}

	/**
	 * Pobranie z dokumentu PDF powodu podpisu.
	 * @param in wejściowy PDF
	 * @param signName nazwa na polu formularza dla podpisu
	 * @return powód podpisu
	 */
	public static String getReason(InputStream in, String signName) throws IOException, UniPDFException {
		try {
			AcroFields af = new PdfReader(in).getAcroFields();

			Set<String> names = SignaturePDFUtil.getSignatureNames(af);
			if (names.isEmpty()) {
				throw new IllegalArgumentException("No signatures found in document");
			}
			for (String n : names) {
				if (n.equals(signName)) {
					String reason = af.getSignatureDictionary(n).getAsString(PdfName.REASON).toString();
					return reason;
				}
			}
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			throw new UniPDFException(e);
		}
		throw new IllegalArgumentException("No signatures with id '" + signName + "' found in document");
	}

	/**
	 * Pobranie z dokumentu binarnej reprezentacji podpisu.
	 * @param in wejściowy PDF
	 * @param signName nazwa na polu formularza dla podpisu
	 * @return podpis
	 */
	public static byte[] getSignature(InputStream in, String signName) throws IllegalArgumentException, IOException, UniPDFException {
		try {
			// InvalidPdfException from parsing becomes IllegalArgumentException; the reader
			// overload already maps the lookup failures.
			return getSignature(new PdfReader(in), signName);
		} catch (InvalidPdfException e) {
			throw new IllegalArgumentException("Unsupported PDF file", e);
		}
	}

	public static byte[] getSignature(PdfReader pr, String signName) throws IllegalArgumentException, IOException, UniPDFException{
		try {
			AcroFields af = pr.getAcroFields();

			Set<String> names = SignaturePDFUtil.getSignatureNames(af);
			if (names.isEmpty()) {
				throw new IllegalArgumentException("No signatures found in document");
			}
			for (String n : names) {
				if (n.equals(signName)) {
					// getOriginalBytes returns the bytes of the /Contents string as stored, which
					// hold the encoded signature container.
					byte[] contents = af.getSignatureDictionary(n).getAsString(PdfName.CONTENTS).getOriginalBytes();
					return contents;
				}
			}
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			throw new UniPDFException(e);
		}
		throw new IllegalArgumentException("No signatures with id '" + signName + "' found in document");
	}

	public static TimeStampToken getFirstDocumentTimestampToken(PdfReader pdfReader, String signatureName) throws CMSParsingException, CodingException {
		String documentTimeStampName = getFirstDocumentTimeStampName(pdfReader, signatureName);
		if (documentTimeStampName != null) {
			AcroFields fields = pdfReader.getAcroFields();
			PdfDictionary dictionary = fields.getSignatureDictionary(documentTimeStampName);
			PdfString contents = dictionary.getAsString(PdfName.CONTENTS);
			// The Contents of a document timestamp field are parsed directly as a timestamp token;
			// malformed contents surface as CMSParsingException or CodingException.
			return new TimeStampToken(contents.getOriginalBytes());
		}
		return null;
	}

	public static String getFirstDocumentTimeStampName(PdfReader pdfReader, String signatureName) {
		AcroFields fields = pdfReader.getAcroFields();
		@SuppressWarnings("unchecked")
		Set<String> allSignatureNames = SignaturePDFUtil.getSignatureNames(fields);
		Iterator<String> signNamesIter = allSignatureNames.iterator();
		// przejscie do podpisu o podanej nazwie
		while (signNamesIter.hasNext() && !signNamesIter.next().equals(signatureName)) {
			;
		}

		// The loop above consumes the named entry, so the iterator now stands just past it; an
		// absent name exhausts the iterator and gives null, as does a signature that is last.
		// Example: names A, B, T, with T a document timestamp: for signatureName A, A is consumed,
		// B is skipped and T is returned; for signatureName T the result is null.
		if (!signNamesIter.hasNext()) {
			return null;
		}

		while (signNamesIter.hasNext()) {
			String name = signNamesIter.next();
			PdfDictionary dictionary = fields.getSignatureDictionary(name);
			// Only dictionaries whose /Type equals PdfNames.DOCUMENT_TIMESTAMP count; ordinary
			// signatures after the named one are skipped.
			PdfName objectName = (PdfName) dictionary.get(PdfName.TYPE);
			if (PdfNames.DOCUMENT_TIMESTAMP.equals(objectName)) {
				return name;
			}
		}
		return null;
	}
}
