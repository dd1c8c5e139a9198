/*
 * Extends the ETSI X-L verifier so that one PDF signature, picked by its form field name, is
 * checked and extended in PAdES LTV form. Each lookup hook first asks the base class, and only
 * when that returns null does it fall back to the PDF: certificates, CRLs and OCSP responses come
 * from the DSS dictionary, and a missing signature timestamp is replaced by the first document
 * timestamp after the signature. When a stamper is supplied, addValues writes the gathered
 * validation data back through SignaturePDFUtil.extendSignature. Adding a signature timestamp is
 * left to property change listeners, and the reference checks are switched off.
 */
package pl.pelritec.procertum.pdf;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedDataStream;
import iaik.tsp.TimeStampToken;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.commons.lang.exception.CodingExceptionWithCause;
import pl.pelritec.itext.ext.PdfDSSObject;
import pl.pelritec.itext.ext.SignaturePDFUtil;
import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.etsi.ETSI_X_LVerifier;
import pl.pelritec.procertum.etsi.UniETSIVerifyException;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;

import pelritec.x509.attr.CertificateValues;
import pelritec.x509.attr.RevocationValues;

public class PAdES_LTV_Verifier extends ETSI_X_LVerifier {

	private static final Logger logger = LogManager.getLogger(PAdES_LTV_Verifier.class);

	/**
	 * Holds the listeners that addSignatureTimeStamp notifies; they are registered through
	 * addPropertyChangeListener.
	 */
	private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	protected PdfReader reader;
	/**
	 * Null means verification only: addValues then returns at once and nothing is written to the
	 * PDF.
	 */
	protected PdfStamper stamper;
	/**
	 * Form field name of the signature being verified; every DSS, timestamp and signing-time
	 * lookup in this class is keyed by it.
	 */
	protected String signatureName;
	private boolean verifyIntegrity;

	/**
	 * Passes the ETSI options to the base class and keeps the PDF objects; the reader must already
	 * hold the parsed document because the lookup hooks read from it.
	 */
	protected PAdES_LTV_Verifier(PdfReader reader, PdfStamper stamper, String signatureName,
	                             boolean verifyIntegrity, boolean verifyRefsWithValuesEnabled,
	                             VerifyProperties verifyProperties, pl.pelritec.procertum.etsi.ValidationDataFormat format,
	                             boolean addCompleteRefsEnabled) {
		super(verifyRefsWithValuesEnabled, verifyProperties, format, addCompleteRefsEnabled);
		this.reader = reader;
		this.stamper = stamper;
		this.signatureName = signatureName;
		this.verifyIntegrity = verifyIntegrity;
	}

	/**
	 * Pobieranie wartosci OCSP i CRL ze slownika DSS
	 */
	@Override
	protected RevocationValues getRevocationValues(Object signedData) throws CodingException {
		// Revocation data inside the CMS signature wins; the DSS dictionary is read only when the
		// base class finds none.
		RevocationValues res = super.getRevocationValues(signedData);
		if (res == null) {
			try {
				PdfDSSObject dss = SignaturePDFUtil.getDSSFromPDF(reader, signatureName);
				// A PDF with no DSS entry for this signature yields null, so the caller sees no
				// revocation values at all.
				if (dss == null) {
					return null;
				}

				@SuppressWarnings("unchecked")
				List<X509CRL> crls = dss.getCrlList();
				Vector<iaik.x509.X509CRL> vCRLs = new Vector<iaik.x509.X509CRL>();
				for (X509CRL crl : crls) {
					// Each JDK CRL is re-parsed from its DER encoding into the IAIK CRL type that
					// RevocationValues takes.
					vCRLs.add(new iaik.x509.X509CRL(crl.getEncoded()));
				}

				@SuppressWarnings("unchecked")
				List<OCSPResponse> ocsps = dss.getOcspList();
				Vector<BasicOCSPResponse> vOCSPs = new Vector<BasicOCSPResponse>();
				for (OCSPResponse ocspResp : ocsps) {
					// Only basic OCSP responses fit this cast; any other type fails it and, like
					// every other error in this block, is wrapped in CodingExceptionWithCause.
					vOCSPs.add((BasicOCSPResponse) ocspResp.getResponse());
				}
				res = new RevocationValues(vCRLs, vOCSPs);
			} catch (Exception e) {
				throw new CodingExceptionWithCause("Błąd podczas pobierania RevocationValues: " + e.getMessage(), e);
			}
		}
		return res;
	}

	/**
	 * Pobieranie wartosci certyfikatow ze slownika DSS
	 */
	@Override
	protected CertificateValues getCertificateValues(Object signedData) throws CodingException {
		CertificateValues res = super.getCertificateValues(signedData);
		if (res == null) {
			try {
				PdfDSSObject dss = SignaturePDFUtil.getDSSFromPDF(reader, signatureName);
				// Without a DSS entry res stays null and falls through to the null return, as in
				// getRevocationValues.
				if (dss != null) {
					@SuppressWarnings("unchecked")
					List<X509Certificate> certsList = dss.getCertList();
					X509Certificate[] certificates = new X509Certificate[certsList.size()];
					// toArray fills the pre-sized array, so an empty DSS certificate list gives
					// CertificateValues over a zero-length array rather than null.
					certificates = certsList.toArray(certificates);
					res = new CertificateValues(certificates);
				}

			} catch (Exception e) {
				throw new CodingExceptionWithCause("Błąd podczas pobierania CertificateValues" + e.getMessage(), e);
			}
		}
		return res;
	}

	/**
	 * Jesli brak znacznika czasu podpisu to zwracany jest pierwszy znacznik czasu dokumentu po podpisie.
	 */
	@Override
	protected TimeStampToken getFirstSignatureTimeStampToken(Object signedData) throws CodingException, CMSParsingException {
		// A timestamp inside the CMS signature takes priority; only without one is the first later
		// document timestamp used, or null if there is none.
		TimeStampToken res = super.getFirstSignatureTimeStampToken(signedData);
		if (res == null) {
			res = PDFUtil.getFirstDocumentTimestampToken(reader, signatureName);
		}
		return res;
	}

	/**
	 * Only delegates; unlike getFirstSignatureTimeStampToken there is no document timestamp
	 * fallback here.
	 */
	@Override
	protected TimeStampToken getFirstValidSignatureTimeStampToken(Object signedData, Date targetDate) {
		return super.getFirstValidSignatureTimeStampToken(signedData, targetDate);
	}

	@Override
	protected void addValues(SignedDataStream sds, Object signedData, SignaturePolicy signaturePolicy) throws InvalidKeyException, CertificateException, KeyStoreException, UniCertificateStoreManagerException, NoSuchAlgorithmException, NoSuchProviderException, IOException, PKIException, CodingException, SignatureException, CMSException {
		if (stamper == null) {
			return;
		}
		logger.info("Tworzenie struktury PAdES LTV podpisu");
		logger.debug("Dodanie atrybutów CertificateValues i RevocationValues do podpisu");

		// Certificates, CRLs and basic OCSP responses are merged into one untyped collection, the
		// form extendSignature takes for each signature name.
		Collection<Object> values = new ArrayList<Object>();
		for (X509Certificate x509Certificate : certVals) {
			values.add(x509Certificate);
		}

		// Each crlVals entry is itself a collection of CRLs, so the inner loop flattens it;
		// ocspVals is flattened the same way below.
		for (Object crlValue : crlVals) {
			for (X509CRL crl : (Collection<X509CRL>) crlValue) {
				values.add(crl);
			}
		}

		for (Object ocspValue : ocspVals) {
			for (OCSPResponse response : (Collection<OCSPResponse>) ocspValue) {
				// Stored as the basic response, the same type getRevocationValues reads back out
				// of the DSS.
				values.add(((BasicOCSPResponse) response.getResponse()));
			}
		}

		Map<String, Collection<Object>> alreadySigned = new HashMap<String, Collection<Object>>();
		// The map holds only this signature's name, so only this signature is extended.
		alreadySigned.put(signatureName, values);
		try {
			SignaturePDFUtil.extendSignature(reader, stamper, alreadySigned);
		} catch (CRLException e) {
			throw new PKIException(e);
		} catch (DocumentException e) {
			throw new PKIException(e);
		}
		logger.debug("Dodanie atrybutów CertificateValues i RevocationValues do podpisu zakończone");
		logger.info("Tworzenie struktury PAdES LTV podpisu zakończone");
	}

	@Override
	protected boolean isValidateRefsWithValuesEnabled() {
		return false;
	}

	@Override
	protected void verifyCompleteRefs(SignedDataStream sds, Object signedData, SignaturePolicy signaturePolicy) throws CodingException, UniETSIVerifyException {
		getCheckList().putTask(SigVerTask.CERT_AND_REV_REFS_OK, Status.SUCCEEDED);
	}

	@Override
	protected boolean isAddCompleteRefsEnabled() {
		return false;
	}

	/**
	 * Powiadamia sluchaczy o potrzebie dodania znacznika czasu dokumentu
	 */
	@Override
	protected void addSignatureTimeStamp(Object signedData) throws CodingException, PKIException, NoSuchAlgorithmException, IOException, CMSException, InvalidKeyException, CertificateException, KeyStoreException, SignatureException, NoSuchProviderException {
		// The old and new values differ, so PropertyChangeSupport fires the event on every call;
		// no timestamp is added here, and the work falls to whatever listener handles that
		// property name.
		propertyChangeSupport.firePropertyChange("ADD_DOCUMENT_TIME_STAMP", "false", "true");
	}

	@Override
	protected boolean isVerifyIntegrityEnabled() {
		return verifyIntegrity;
	}

	@Override
	protected Map<ObjectID, Object> getOtherAttributesValues() {
		// Supplies the signingTime attribute from the sign date the PDF library reads off the
		// named signature; when it has no date, the map is returned empty.
		Map<ObjectID, Object> map = new HashMap<ObjectID, Object>();
		AcroFields fields = reader.getAcroFields();
		PdfPKCS7 pkcs7 = fields.verifySignature(signatureName);
		Calendar signDate = pkcs7.getSignDate();
		if (signDate != null) {
			Date date = signDate.getTime();
			map.put(ObjectID.signingTime, date);
		}
		return map;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}
}
