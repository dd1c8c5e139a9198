/*
 * Reads and writes the document security store of a PDF for long-term validation of signatures.
 * Reading resolves the DSS arrays, or the VRI entry of one signature, into certificates, CRLs and
 * OCSP responses. Writing builds a new DSS that keeps the old references and adds new streams only
 * for data not already stored, matched by content. Both directions find a signature's VRI entry
 * through the SHA-1 key made by vriKey, and a document timestamp can be checked against its byte
 * ranges.
 */
package pl.pelritec.itext.ext;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfStream;
import com.lowagie.text.pdf.PdfString;

import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.asn1.ocsp.ResponseBytes;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Hex;

/**
 * Obsługa słownika DSS (Document Security Store, ETSI TS 102 778-4) dla PAdES LTV: odczyt danych
 * weryfikacyjnych podpisu i ich zapis w przyrostowej aktualizacji dokumentu.
 */
public class SignaturePDFUtil {
	private static final Logger logger = LogManager.getLogger(SignaturePDFUtil.class);

	/**
	 * The plural names are the arrays of the whole DSS; the singular names are the arrays inside
	 * one VRI entry.
	 */
	private static final PdfName DSS = new PdfName("DSS");
	private static final PdfName VRI = new PdfName("VRI");
	private static final PdfName CERTS = new PdfName("Certs");
	private static final PdfName CRLS = new PdfName("CRLs");
	private static final PdfName OCSPS = new PdfName("OCSPs");
	private static final PdfName CERT = new PdfName("Cert");
	private static final PdfName CRL = new PdfName("CRL");
	private static final PdfName OCSP = new PdfName("OCSP");

	private SignaturePDFUtil() {
	}

	/**
	 * Nazwy podpisów dokumentu w kolejności rewizji, w których zostały złożone.
	 */
	public static Set<String> getSignatureNames(AcroFields acroFields) {
		List<String> names = acroFields.getSignatureNames();
		// Sorting by revision puts signatures in the order they were added to the document.
		names.sort(Comparator.comparingInt(acroFields::getRevision));
		// The linked set keeps the sorted order.
		return new LinkedHashSet<>(names);
	}

	/**
	 * Odczytuje dane weryfikacyjne z DSS. Dla podanego podpisu są to dane z jego wpisu VRI; gdy DSS
	 * nie ma słownika VRI albo nazwy nie podano - wszystkie dane DSS.
	 *
	 * @return dane DSS albo null, gdy dokument (lub podpis) ich nie ma
	 */
	public static PdfDSSObject getDSSFromPDF(PdfReader reader, String signatureName) throws NoSuchAlgorithmException, IOException {
		PdfDictionary dss = reader.getCatalog().getAsDict(DSS);
		if (dss == null) {
			return null;
		}
		PdfArray certs = dss.getAsArray(CERTS), crls = dss.getAsArray(CRLS), ocsps = dss.getAsArray(OCSPS);
		PdfDictionary vri = dss.getAsDict(VRI);
		if (vri != null && signatureName != null) {
			PdfName key = vriKey(reader.getAcroFields(), signatureName);
			PdfDictionary entry = key == null ? null : vri.getAsDict(key);
			// A named signature with no VRI entry gives null even when the DSS has shared data.
			if (entry == null) {
				return null;
			}
			certs = entry.getAsArray(CERT);
			crls = entry.getAsArray(CRL);
			ocsps = entry.getAsArray(OCSP);
		}
		// Any parse failure is wrapped as IOException with its cause kept.
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			List<X509Certificate> certList = new ArrayList<>();
			for (byte[] b : streams(certs)) {
				certList.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(b)));
			}
			List<X509CRL> crlList = new ArrayList<>();
			for (byte[] b : streams(crls)) {
				crlList.add((X509CRL) cf.generateCRL(new ByteArrayInputStream(b)));
			}
			List<OCSPResponse> ocspList = new ArrayList<>();
			for (byte[] b : streams(ocsps)) {
				// DSS OCSP streams hold complete OCSPResponse structures, the same form
				// ocspResponse writes.
				ocspList.add(new OCSPResponse(b));
			}
			return new PdfDSSObject(certList, crlList, ocspList);
		} catch (Exception e) {
			throw new IOException("Niepoprawne dane w słowniku DSS: " + e.getMessage(), e);
		}
	}

	/**
	 * Dopisuje do DSS certyfikaty ({@link X509Certificate}), listy CRL ({@link X509CRL}) i odpowiedzi
	 * OCSP ({@link BasicOCSPResponse}) podanych podpisów, razem z ich wpisami VRI. Dane już obecne w
	 * DSS nie są powielane.
	 *
	 * @param values wartości według nazwy podpisu
	 */
	public static void extendSignature(PdfReader reader, PdfStamper stamper, Map<String, Collection<Object>> values)
			throws CRLException, DocumentException, IOException, CertificateException, NoSuchAlgorithmException {
		PdfDictionary catalog = reader.getCatalog();
		PdfDictionary oldDss = catalog.getAsDict(DSS);
		// A new DSS dictionary is built on each call, and the old one is only read from.
		PdfDictionary dss = new PdfDictionary();
		PdfArray certs = new PdfArray(), crls = new PdfArray(), ocsps = new PdfArray();
		PdfDictionary vri = new PdfDictionary();
		// zawartość strumienia -> odwołanie, aby nie zapisywać danych dwukrotnie
		Map<ByteBuffer, PdfObject> known = new HashMap<>();
		// Existing streams are copied by reference and recorded in known first, so a value already
		// in the document is referenced rather than written again; old VRI entries of other
		// signatures are kept, and an entry for the same signature is replaced by the later put.
		if (oldDss != null) {
			copy(oldDss.getAsArray(CERTS), certs, known);
			copy(oldDss.getAsArray(CRLS), crls, known);
			copy(oldDss.getAsArray(OCSPS), ocsps, known);
			if (oldDss.getAsDict(VRI) != null) {
				vri.putAll(oldDss.getAsDict(VRI));
			}
		}
		for (Map.Entry<String, Collection<Object>> e : values.entrySet()) {
			PdfArray cert = new PdfArray(), crl = new PdfArray(), ocsp = new PdfArray();
			for (Object value : e.getValue()) {
				if (value instanceof X509Certificate) {
					add(((X509Certificate) value).getEncoded(), stamper, certs, cert, known);
				} else if (value instanceof X509CRL) {
					add(((X509CRL) value).getEncoded(), stamper, crls, crl, known);
				} else if (value instanceof BasicOCSPResponse) {
					add(ocspResponse((BasicOCSPResponse) value), stamper, ocsps, ocsp, known);
				} else {
					throw new IllegalArgumentException("Nieobsługiwany typ danych weryfikacyjnych: " + value);
				}
			}
			// The key is computed from the signature value, so a name missing from the form fields
			// fails here.
			PdfName key = vriKey(reader.getAcroFields(), e.getKey());
			if (key == null) {
				throw new IllegalArgumentException("Signature '" + e.getKey() + "' not found");
			}
			PdfDictionary entry = new PdfDictionary();
			entry.put(CERT, cert);
			entry.put(CRL, crl);
			entry.put(OCSP, ocsp);
			// Each VRI entry is written as its own indirect object, and the same stream references
			// appear in both the entry and the global arrays.
			vri.put(key, stamper.getWriter().addToBody(entry).getIndirectReference());
			logger.debug("DSS: podpis " + e.getKey() + " - certyfikaty: " + cert.size() + ", CRL: " + crl.size() + ", OCSP: " + ocsp.size());
		}
		dss.put(CERTS, certs);
		dss.put(CRLS, crls);
		dss.put(OCSPS, ocsps);
		dss.put(VRI, stamper.getWriter().addToBody(vri).getIndirectReference());
		catalog.put(DSS, stamper.getWriter().addToBody(dss).getIndirectReference());
		// Marking the catalog as used makes the stamper write it again in the incremental update;
		// otherwise the new DSS reference would not be saved.
		stamper.markUsed(catalog);
	}

	/**
	 * Klucz VRI: szesnastkowy skrót SHA-1 (wielkie litery) wartości podpisu bez dopełnienia zerami;
	 * null, gdy dokument nie ma takiego podpisu.
	 */
	private static PdfName vriKey(AcroFields acroFields, String signatureName) throws NoSuchAlgorithmException, IOException {
		PdfDictionary sig = acroFields.getSignatureDictionary(signatureName);
		if (sig == null) {
			return null;
		}
		PdfString contents = sig.getAsString(PdfName.CONTENTS);
		byte[] der;
		// Contents is padded with zeros after the CMS structure; reading one ASN.1 object stops at
		// the end of that structure, so the padding drops out before DER re-encoding.
		try (ASN1InputStream in = new ASN1InputStream(contents.getOriginalBytes())) {
			der = in.readObject().getEncoded(ASN1Encoding.DER);
		}
		// A 20-byte SHA-1 digest gives a 40-character upper-case hex name.
		return new PdfName(Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(der)).toUpperCase());
	}

	/**
	 * Sprawdza pole znacznika czasu dokumentu (ETSI.RFC3161) jako token RFC 3161: skrót w tokenie
	 * musi być skrótem zakresu bajtów pola, a podpis tokenu musi się zgadzać z certyfikatem TSA.
	 */
	public static boolean verifyDocumentTimeStamp(AcroFields acroFields, String signatureName, X509Certificate tsaCertificate) {
		PdfDictionary sig = acroFields.getSignatureDictionary(signatureName);
		// The extracted revision is the document as it was up to and including this timestamp
		// field.
		try (InputStream revision = acroFields.extractRevision(signatureName)) {
			byte[] data = IOUtils.toByteArray(revision);
			TimeStampToken token = new TimeStampToken(new CMSSignedData(sig.getAsString(PdfName.CONTENTS).getOriginalBytes()));
			// The digest algorithm is taken from the message imprint OID in the token.
			MessageDigest digest = MessageDigest.getInstance(token.getTimeStampInfo().getMessageImprintAlgOID().getId());
			PdfArray range = sig.getAsArray(PdfName.BYTERANGE);
			// ByteRange holds offset and length pairs; for example [0, 1000, 9000, 500] hashes
			// bytes 0 to 999 and 9000 to 9499, skipping the Contents value between them.
			for (int i = 0; i + 1 < range.size(); i += 2) {
				digest.update(data, range.getAsNumber(i).intValue(), range.getAsNumber(i + 1).intValue());
			}
			// On a digest mismatch the method returns false without checking the token signature.
			if (!MessageDigest.isEqual(digest.digest(), token.getTimeStampInfo().getMessageImprintDigest())) {
				return false;
			}
			// validate throws TSPException when the token signature or signer does not match the
			// certificate, and the catch below turns that into false.
			token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsaCertificate));
			return true;
		} catch (IOException | NoSuchAlgorithmException | CMSException | TSPException | OperatorCreationException e) {
			logger.warn("Niepoprawny znacznik czasu dokumentu {}: {}", signatureName, e.getMessage());
			return false;
		}
	}

	private static byte[] ocspResponse(BasicOCSPResponse basic) throws IOException {
		// The basic response is wrapped in a full OCSPResponse with status successful, because
		// full responses are what the DSS stores and what getDSSFromPDF parses.
		return new org.bouncycastle.asn1.ocsp.OCSPResponse(new OCSPResponseStatus(OCSPResponseStatus.SUCCESSFUL),
				new ResponseBytes(OCSPObjectIdentifiers.id_pkix_ocsp_basic, new DEROctetString(basic.getEncoded())))
				.getEncoded(ASN1Encoding.DER);
	}

	private static List<byte[]> streams(PdfArray array) throws IOException {
		List<byte[]> res = new ArrayList<>();
		for (int i = 0; array != null && i < array.size(); i++) {
			// Each array element is resolved to its stream, and getStreamBytes gives the decoded
			// content, not the compressed bytes.
			res.add(PdfReader.getStreamBytes((PRStream) PdfReader.getPdfObject(array.getPdfObject(i))));
		}
		return res;
	}

	private static void copy(PdfArray from, PdfArray to, Map<ByteBuffer, PdfObject> known) throws IOException {
		for (int i = 0; from != null && i < from.size(); i++) {
			PdfObject ref = from.getPdfObject(i);
			// ByteBuffer keys compare by content, so equal decoded bytes map to the same
			// reference; this matches the raw bytes later passed to add.
			known.put(ByteBuffer.wrap(PdfReader.getStreamBytes((PRStream) PdfReader.getPdfObject(ref))), ref);
			to.add(ref);
		}
	}

	private static void add(byte[] data, PdfStamper stamper, PdfArray all, PdfArray entry, Map<ByteBuffer, PdfObject> known)
			throws IOException {
		// A known value is only referenced from the VRI entry, so data shared by several
		// signatures is stored once.
		PdfObject ref = known.get(ByteBuffer.wrap(data));
		if (ref == null) {
			PdfStream stream = new PdfStream(data);
			// New streams are compressed, added to the document body and recorded in known, so a
			// repeat later in this call reuses them.
			stream.flateCompress();
			ref = stamper.getWriter().addToBody(stream).getIndirectReference();
			known.put(ByteBuffer.wrap(data), ref);
			// Only new streams are appended to the global array, because copied ones are already
			// in it.
			all.add(ref);
		}
		entry.add(ref);
	}
}
