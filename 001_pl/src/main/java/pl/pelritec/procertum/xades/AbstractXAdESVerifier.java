/*
 * Parses an XML document once at construction and prepares one of its signatures for verification
 * by a subclass. verifySignature picks the signature element and stores any supplied reference
 * data. It then builds a validation context that registers Id attributes, sets an optional base
 * URI and installs a dereferencer for external references, unmarshals the signature and finally
 * calls the abstract verify. The dereferencer reads the dataSources map and the content field, so
 * both are filled before unmarshalling. verifyCertificatePath reads the signature set by
 * verifySignature and the certificate field, and records its progress in the shared checklist.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.KeySelectorImpl;
import iaik.xml.crypto.xades.XAdESSignature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.unixades.policy.XMLPolicyConditionsChecker;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.DOMUtil;
import pl.pelritec.procertum.util.ReferenceDataSource;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.procertum.x509.EnuRevReq;
import pl.pelritec.procertum.x509.UniX509Factory;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertRevReq;

/**
 * Podstawa weryfikatorów podpisu XAdES: odczytuje dokument, wybiera podpis, przygotowuje kontekst
 * walidacji (identyfikatory, adres bazowy, dane referencji zewnętrznych) i sprawdza ścieżkę
 * certyfikacji podpisującego.
 */
abstract class AbstractXAdESVerifier {

	private static final Logger logger = LogManager.getLogger(AbstractXAdESVerifier.class);

	protected final Document document;
	protected XAdESSignature signature;
	protected DOMValidateContext context;
	/**
	 * Signer certificate; the certification path is built towards it.
	 */
	protected X509Certificate certificate;
	/**
	 * Never null after construction, because the dereferencer reads properties from it without a
	 * null check.
	 */
	protected VerifyProperties properties;
	/** Źródła danych referencji według identyfikatora albo URI referencji ("" - dowolna referencja zewnętrzna). */
	protected final Map<String, ReferenceDataSource> dataSources = new HashMap<String, ReferenceDataSource>();
	protected ValidationDataFormat format;
	protected ValidationDataFormat validationDataFormat;
	protected final XMLPolicyConditionsChecker policyChecker = new XMLPolicyConditionsChecker();

	/**
	 * Holds the verification task results; callers read them through the getters below.
	 */
	private final SigVerCheckList checkList = new SigVerCheckList();
	/**
	 * Bytes of the caller's content stream, kept in memory. Each dereference wraps them in a new
	 * stream, so the same bytes can be served more than once.
	 */
	private byte[] content;

	/**
	 * A parse failure becomes a PKIException with EXTERNAL_EXCEPTION and the exception class name
	 * as its parameter. An IOException from the stream propagates unchanged.
	 */
	protected AbstractXAdESVerifier(InputStream xmlDocument, VerifyProperties properties) throws IOException, PKIException {
		this.properties = properties == null ? new VerifyProperties() : properties;
		try {
			document = SignatureUtil.parseSignature(xmlDocument);
		} catch (MarshalException | ParserConfigurationException | SAXException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * This getter and the next return the same instance, so tasks recorded during verification are
	 * visible through either.
	 */
	public SigVerCheckList getCheckList() {
		return checkList;
	}

	public SigVerCheckList getChecklist() {
		return checkList;
	}

	/**
	 * Called last by verifySignature with the document root (not the signature element), after
	 * signature and context are ready.
	 */
	protected abstract void verify(Element documentElement, boolean validateCertPath, XMLSignaturePolicy policy, boolean byDates)
			throws IOException, UniXAdESVerifyException, PKIException;

	/**
	 * Weryfikuje podpis o podanym identyfikatorze (null - jedyny podpis główny dokumentu).
	 *
	 * @param baseDir katalog, względem którego rozwiązywane są względne URI referencji (może być null)
	 * @param contentStream dane jedynej referencji zewnętrznej (może być null)
	 */
	void verifySignature(String signatureId, String baseDir, InputStream contentStream, ReferenceDataSource[] refs,
			XMLSignaturePolicy policy, boolean validateCertPath, boolean byDates) throws IOException, PKIException {
		Element signatureElement = findSignatureElement(signatureId);
		if (contentStream != null) {
			// The whole stream is read before unmarshalling, because the dereferencer may need
			// these bytes later.
			content = IOUtils.toByteArray(contentStream);
		}
		if (refs != null) {
			for (ReferenceDataSource ref : refs) {
				// A source with a null reference is stored under "", which the dereferencer uses
				// as a fallback for any external URI. A later source with the same key replaces an
				// earlier one.
				dataSources.put(ref.getReference() == null ? "" : ref.getReference(), ref);
			}
		}
		context = new DOMValidateContext(new KeySelectorImpl(), signatureElement);
		// Asks the XML signature implementation to cache the dereferenced data of each reference.
		context.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
		// Each returned element that has an Id attribute is registered as an ID, so same-document
		// references such as "#id" can be resolved in a DOM that has no schema.
		for (Element withId : DOMUtil.getElement(document.getDocumentElement(), null, null, null)) {
			if (withId.hasAttribute("Id")) {
				context.setIdAttributeNS(withId, null, "Id");
			}
		}
		if (baseDir != null) {
			// Relative reference URIs are resolved against this base. For an existing directory
			// "/data", File.toURI gives "file:/data/", so "doc.pdf" resolves to
			// "file:/data/doc.pdf".
			context.setBaseURI(new File(baseDir).toURI().toString());
		}
		// The IAIK provider is requested explicitly. The cast below expects its unmarshalled
		// signature to be an XAdESSignature.
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
		// The provider's own dereferencer is wrapped, so same-document references still go to it.
		context.setURIDereferencer(new DataSourceDereferencer(factory.getURIDereferencer()));
		try {
			signature = (XAdESSignature) factory.unmarshalXMLSignature(context);
		} catch (MarshalException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		verify(document.getDocumentElement(), validateCertPath, policy, byDates);
	}

	/**
	 * A given id must match a signature in the document. With no id, listSignatures must return
	 * exactly one signature. For example, two signatures and a null id give "Dokument zawiera 2
	 * podpisów...". Both cases throw IllegalArgumentException.
	 */
	private Element findSignatureElement(String signatureId) {
		if (signatureId != null) {
			SignatureUtil.SignatureRef ref = SignatureUtil.findSignatureInDocument(signatureId, document);
			if (ref == null) {
				throw new IllegalArgumentException("Nie znaleziono podpisu o ID: " + signatureId);
			}
			return ref.getElement();
		}
		List<SignatureUtil.SignatureRef> refs = SignatureUtil.listSignatures(document, true);
		if (refs.size() != 1) {
			throw new IllegalArgumentException("Dokument zawiera " + refs.size() + " podpisów, należy wskazać identyfikator podpisu");
		}
		return refs.get(0).getElement();
	}

	/**
	 * Buduje ścieżkę certyfikacji podpisującego (z certyfikatów KeyInfo i magazynów) i sprawdza jej
	 * status zgodnie z wymaganiami polityki, na chwilę podpisu (byDates: najwcześniejszy znacznik czasu
	 * podpisu, a bez niego SigningTime) albo na chwilę bieżącą.
	 */
	void verifyCertificatePath(XMLSignaturePolicy policy, boolean byDates, Date cautionDate) throws PKIException {
		// Certificates from every X509Data entry in KeyInfo become path-building candidates. Other
		// KeyInfo content is skipped, and without a KeyInfo the list stays empty.
		List<X509Certificate> keyInfoCertificates = new ArrayList<X509Certificate>();
		if (signature.getKeyInfo() != null) {
			for (Object content : signature.getKeyInfo().getContent()) {
				if (content instanceof X509Data) {
					for (Object c : ((X509Data) content).getContent()) {
						if (c instanceof X509Certificate) {
							keyInfoCertificates.add((X509Certificate) c);
						}
					}
				}
			}
		}
		CertificationPath path = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(keyInfoCertificates, certificate);
		// Success is recorded only after getCertificationPath returns. If it throws, the exception
		// propagates and no task is recorded.
		checkList.putTask(SigVerTask.SIGNER_CERT_PATH_BUILDING, Status.SUCCEEDED);
		// Both requirements stay eitherCheck when there is no policy or the policy has no signer
		// revocation requirement.
		EnuRevReq endRevReq = EnuRevReq.eitherCheck;
		EnuRevReq caRevReq = EnuRevReq.eitherCheck;
		CertRevReq revReq = policy == null ? null : policy.getSignerRevReq();
		if (revReq != null) {
			// The policy's integer is used as an index into EnuRevReq.values(), so the constant
			// order must match the policy numbering. For example, 0 selects the first constant.
			endRevReq = EnuRevReq.values()[revReq.getEndCertRevReq().getEnuRevReq()];
			caRevReq = EnuRevReq.values()[revReq.getCaCerts().getEnuRevReq()];
		}
		// The check date starts as the current time. With byDates it becomes the earliest
		// signature time stamp, otherwise the SigningTime signed property. If neither exists it
		// stays at the current time.
		Date checkDate = new Date();
		if (byDates) {
			Date stamped = SignatureUtil.getEarliestSignatureTimeStampDate(signature);
			if (stamped != null) {
				checkDate = stamped;
			} else if (SignatureUtil.getSignedPropertyValue(signature, ObjectID.signingTime) != null) {
				checkDate = ((iaik.xml.crypto.xades.SigningTime) SignatureUtil.getSignedPropertyValue(signature, ObjectID.signingTime)).getDate();
			}
		}
		try {
			UniX509Factory.getInstance().verifyCertificationPath(path, endRevReq, caRevReq, checkDate, cautionDate);
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * Dane referencji zewnętrznych: ze źródła przypisanego do referencji, z podanych danych albo
	 * spod adresu (zdalne adresy tylko przy pl.pelritec.procertum.allowUnsafeExternalReferenceDereferencing).
	 * Referencje do dokumentu podpisu obsługuje dereferencer domyślny.
	 */
	private class DataSourceDereferencer implements URIDereferencer {

		private final URIDereferencer defaultDereferencer;

		DataSourceDereferencer(URIDereferencer defaultDereferencer) {
			this.defaultDereferencer = defaultDereferencer;
		}

		@Override
		public Data dereference(URIReference uriReference, XMLCryptoContext ctx) throws URIReferenceException {
			String uri = uriReference.getURI();
			// Null, empty and "#..." URIs refer to the signature document itself and go to the
			// default dereferencer.
			if (uri == null || uri.isEmpty() || uri.startsWith("#")) {
				return defaultDereferencer.dereference(uriReference, ctx);
			}
			try {
				// Lookup order: the reference Id, then its URI, then the "" fallback. For Id "r1"
				// and URI "doc.pdf", a source keyed "r1" wins over one keyed "doc.pdf".
				ReferenceDataSource source = uriReference instanceof Reference ? dataSources.get(((Reference) uriReference).getId()) : null;
				if (source == null) {
					source = dataSources.get(uri);
				}
				if (source == null) {
					source = dataSources.get("");
				}
				if (source != null) {
					// getInputStream is called on each dereference, so a source is read afresh
					// every time.
					return new OctetStreamData(source.getInputStream(), uri, null);
				}
				if (content != null) {
					return new OctetStreamData(new ByteArrayInputStream(content), uri, null);
				}
				// With no base URI the URI is used as given. For example, "doc.pdf" then has no
				// scheme and is rejected below unless remote access is allowed.
				URI resolved = ctx.getBaseURI() == null ? new URI(uri) : new URI(ctx.getBaseURI()).resolve(uri);
				// The setting defaults to "false"; BooleanUtils.toBoolean also accepts values such
				// as "yes" and "on".
				boolean allowRemote = BooleanUtils.toBoolean(properties.getProperty(
						"pl.pelritec.procertum.allowUnsafeExternalReferenceDereferencing", "false"));
				// file: URIs are always read. Any other scheme, or no scheme at all, needs the
				// setting.
				if (!"file".equalsIgnoreCase(resolved.getScheme()) && !allowRemote) {
					throw new URIReferenceException("Niedozwolone odwołanie do zewnętrznego zasobu: " + uri);
				}
				return new OctetStreamData(resolved.toURL().openStream(), uri, null);
			} catch (URIReferenceException e) {
				throw e;
			} catch (Exception e) {
				throw new URIReferenceException(e);
			}
		}
	}
}
