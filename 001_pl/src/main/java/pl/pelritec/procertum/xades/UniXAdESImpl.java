/*
 * Creates, extends, validates and reads XAdES signatures held in DOM documents. Every signing
 * overload funnels into signContents, addSignature or counterSignature, which collect references
 * and DataObjectFormats and hand them to signWithFormats; that method builds the qualifying
 * properties and signs through a JSR 105 context, then finish adds a policy-required time stamp
 * and serializes. Validation and verification first resolve a Target (the raw signature bytes, the
 * ids to check and a base directory) and run one verifier per id. Verification also calls extend
 * to add missing validation data up to the requested format, then writes the document once. The
 * policy, SignProperties and VerifyProperties are mutable per-instance state shared by all calls.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.EncapsulatedOCSPValue;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.XAdESSignature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.tst.UniTSTException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.DOMUtil;
import pl.pelritec.procertum.util.ReferenceDataSource;
import pl.pelritec.procertum.x509.EnuRevReq;
import pl.pelritec.procertum.x509.UniX509Factory;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertRevReq;
import pl.pelritec.xml.crypto.alg.transform.UniEnvelopedTransformService;
import pl.pelritec.xml.crypto.alg.transform.UniXPathTransformService;

/**
 * Implementacja {@link UniXAdES}: podpisy XAdES otoczone, otaczające i zewnętrzne, podpisy
 * równoległe i kontrasygnaty, walidacja i weryfikacja z rozszerzeniem podpisu do wskazanego formatu.
 * Podpis składa JSR 105 (dostawca XSecProvider), właściwości XAdES budują metody SignatureUtil.
 * <p>
 * Parametr tekstowy walidacji i weryfikacji następujący po strumieniu podpisu (identyfikator
 * podpisu albo obiektu) wskazuje podpis, gdy dokument zawiera podpis o takim identyfikatorze;
 * w przeciwnym razie jest katalogiem, względem którego rozwiązywane są względne URI referencji.
 */
class UniXAdESImpl implements UniXAdES {

	private static final Logger logger = LogManager.getLogger(UniXAdESImpl.class);

	/**
	 * XAdES 1.3.2 namespace. QualifyingProperties and the unsigned property containers are looked
	 * up and created only in this namespace, and the signing context binds it to the xades prefix.
	 */
	private static final String XADES_NAMESPACE = "http://uri.etsi.org/01903/v1.3.2#";
	/**
	 * Type that marks the SignedProperties reference. addSignature skips references of this type
	 * when it copies an existing signature, since the new signature builds its own.
	 */
	private static final String SIGNED_PROPERTIES_TYPE = "http://uri.etsi.org/01903#SignedProperties";
	/**
	 * Type of the single reference that a countersignature makes to the countersigned
	 * SignatureValue element.
	 */
	private static final String COUNTERSIGNED_TYPE = "http://uri.etsi.org/01903#CountersignedSignature";
	/**
	 * Type given to each reference of an enveloping signature; each such reference points to a
	 * ds:Object inside the same signature.
	 */
	private static final String OBJECT_TYPE = "http://www.w3.org/2000/09/xmldsig#Object";
	/** Typ referencji deklaracji podpisującego; czytnik nie liczy jej do danych podpisanych. */
	static final String SIGNERS_DECLARATION_TYPE = "http://www.signer-policy.example/OIDAsURI/signersDeclaration/1.2.616.1.113527.3.1.1.3.2";
	/**
	 * Classpath resource read by policy() when no policy has been set; if it is absent, signing
	 * fails with EXTERNAL_EXCEPTION.
	 */
	private static final String DEFAULT_POLICY = "policy/xades.xml";

	/**
	 * Copy of the raw policy bytes, kept only so getSignaturePolicy can return them; it is set
	 * together with policy.
	 */
	private byte[] policyBytes;
	/**
	 * Parsed policy, null until it is set or until policy() loads the default. Validation,
	 * verification and extend read this field as it stands, so they see null unless a policy was
	 * set or an earlier signing call loaded it.
	 */
	private XMLSignaturePolicy policy;
	/**
	 * Never null, because the setter replaces null with a fresh default instance; it supplies the
	 * digest algorithm, the declaration text and the enveloped-transform switches.
	 */
	private SignProperties signProperties = new SignProperties();
	/**
	 * Used by the validate overloads that take no VerifyProperties, by every verification in
	 * doVerify and by extend when it creates properties.
	 */
	private VerifyProperties verifyProperties = new VerifyProperties();

	/**
	 * Each new instance makes sure the provider is registered; the name lookup in installProvider
	 * makes repeated construction harmless.
	 */
	UniXAdESImpl() {
		installProvider();
	}

	/** Rejestruje XSecProvider z transformatami programu, gdy nie zrobiła tego wcześniej aplikacja. */
	private static synchronized void installProvider() {
		// The lookup by provider name keeps repeated calls from registering it again, and the
		// class lock stops two threads from inserting it at the same moment. insertProviderAt puts
		// it at preference position 3 and shifts the providers from there on down by one.
		if (Security.getProvider(new XSecProvider().getName()) == null) {
			Security.insertProviderAt(new XSecProvider(), 3);
			// The XPath and enveloped transform services are installed only together with the
			// provider, so these two calls are skipped when the provider is already registered.
			UniXPathTransformService.install();
			UniEnvelopedTransformService.install();
		}
	}

	// ------------------------------------------------------------------ dane do podpisania

	/** Dane jednej referencji nowego podpisu. */
	private static final class Content {
		/**
		 * Reference URI, percent-encoded when content() built it; null when the data came only
		 * from a stream, which rules out a detached signature.
		 */
		final String uri;
		final byte[] data;
		/**
		 * Selects text/xml as the MIME type and parsing as XML for enveloped and enveloping
		 * signatures, instead of base64 text.
		 */
		final boolean xml;
		/**
		 * Plain file name, used to guess the MIME type and to build the description; null for data
		 * given only as a stream.
		 */
		final String fileName;

		Content(String uri, byte[] data, boolean xml, String fileName) {
			this.uri = uri;
			this.data = data;
			this.xml = xml;
			this.fileName = fileName;
		}
	}

	private static Content content(InputStream is, URI uri, boolean xml) throws IOException {
		// At least one source is required. When both are given, the stream supplies the bytes and
		// the URI supplies only the name.
		if (is == null && uri == null) {
			throw new IllegalArgumentException("Brak danych do podpisania");
		}
		byte[] data;
		if (is != null) {
			// The whole input is buffered because it is digested later and may be parsed as XML;
			// the caller's stream is read to its end but not closed here.
			data = IOUtils.toByteArray(is);
		} else {
			// The URI is opened only when there is no stream; try-with-resources closes the stream
			// it opens.
			try (InputStream in = uri.toURL().openStream()) {
				data = IOUtils.toByteArray(in);
			}
		}
		// Only the last path segment is kept; for example file:/data/my file.xml gives my
		// file.xml.
		String fileName = uri == null ? null : FilenameUtils.getName(uri.getPath());
		// URLEncoder uses form encoding, so a space becomes + and is then turned into %20: my
		// file.xml becomes my%20file.xml. This encoded name is the reference URI of a detached
		// signature.
		String refUri = fileName == null ? null : URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
		return new Content(refUri, data, xml, fileName);
	}

	/**
	 * Each URI is read fully and in argument order, so reference numbering follows that order; an
	 * empty array yields an empty list, which signContents rejects.
	 */
	private static List<Content> contents(boolean xml, URI... uris) throws IOException {
		List<Content> result = new ArrayList<Content>();
		for (URI uri : uris) {
			result.add(content(null, uri, xml));
		}
		return result;
	}

	// ------------------------------------------------------------------ polityka i ustawienia

	private XMLSignaturePolicy policy() throws PKIException {
		if (policy == null) {
			// Resolved through the class loader, so the path is relative to the classpath root.
			InputStream is = UniXAdESImpl.class.getClassLoader().getResourceAsStream(DEFAULT_POLICY);
			if (is == null) {
				throw new UniXAdESException(PKIErrorCode.EXTERNAL_EXCEPTION, "Brak polityki podpisu " + DEFAULT_POLICY);
			}
			try {
				// Reuses the stream setter, so the default policy is parsed and stored, bytes
				// included, exactly like a policy supplied by the caller.
				setSignaturePolicy(is);
			} finally {
				// The resource stream is closed here even when parsing fails; the stream setter
				// itself reads the stream but does not close it.
				IOUtils.closeQuietly(is);
			}
		}
		return policy;
	}

	@Override
	public byte[] getSignaturePolicy() {
		// Returns a copy so callers cannot change the stored bytes; the value is null until a
		// policy is set or loaded.
		return policyBytes == null ? null : policyBytes.clone();
	}

	@Override
	public void setSignaturePolicy(byte[] policyData) throws UniXAdESException {
		try {
			// The field changes only after parsing succeeds, so a rejected policy leaves the
			// previous one in effect.
			policy = new XMLSignaturePolicy(policyData);
			// A private copy, so later changes to the caller's array do not affect what
			// getSignaturePolicy returns.
			policyBytes = policyData.clone();
		} catch (PKIException e) {
			// A parsing PKIException is rewrapped, so callers always see UniXAdESException with
			// the original exception as its cause.
			throw new UniXAdESException(e);
		}
	}

	@Override
	public void setSignaturePolicy(InputStream policyData) throws UniXAdESException {
		try {
			// Reads the stream to its end without closing it and delegates to the byte-array
			// setter.
			setSignaturePolicy(IOUtils.toByteArray(policyData));
		} catch (IOException e) {
			throw new UniXAdESException(e);
		}
	}

	@Override
	public void setSignProperties(SignProperties signProps) {
		// Null resets to default properties instead of being stored, so later reads need no null
		// check.
		this.signProperties = signProps == null ? new SignProperties() : signProps;
	}

	@Override
	public SignProperties getSignProperties() {
		return signProperties;
	}

	@Override
	public void setVerifyProperties(VerifyProperties verifyProps) {
		// Null resets to default properties here as well.
		this.verifyProperties = verifyProps == null ? new VerifyProperties() : verifyProps;
	}

	@Override
	public VerifyProperties getVerifyProperties() {
		return verifyProperties;
	}

	// ------------------------------------------------------------------ podpis

	/** Ścieżka certyfikacji podpisującego: dla podpisu kwalifikowanego zbudowana z magazynów i sprawdzona. */
	private CertificationPath certificationPath(X509Certificate cert, boolean qualified) throws PKIException {
		// A non-qualified signature carries only the signer certificate; there is no store lookup
		// and no revocation check.
		if (!qualified) {
			return new CertificationPath(Collections.singletonList(cert), false);
		}
		// For a qualified signature the path is built from the certificate stores and then checked
		// at the current time against the revocation requirements of the policy.
		CertificationPath path = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(cert);
		CertRevReq revReq = policy().getSignerRevReq();
		// The numeric requirement in the policy selects the EnuRevReq constant by its ordinal, so
		// the two must keep the same order. A policy without a signer requirement falls back to
		// eitherCheck for both the end certificate and the CA certificates.
		EnuRevReq end = revReq == null ? EnuRevReq.eitherCheck : EnuRevReq.values()[revReq.getEndCertRevReq().getEnuRevReq()];
		EnuRevReq ca = revReq == null ? EnuRevReq.eitherCheck : EnuRevReq.values()[revReq.getCaCerts().getEnuRevReq()];
		try {
			// A path that fails verification stops signing before any signature element is built.
			UniX509Factory.getInstance().verifyCertificationPath(path, end, ca, new java.util.Date(), null);
		} catch (PKIException e) {
			// PKIException passes through unchanged; any other exception is wrapped with
			// EXTERNAL_EXCEPTION and its class name as the parameter.
			throw e;
		} catch (Exception e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		return path;
	}

	private static String mimeType(Content c) {
		// XML data is always text/xml. Binary data gets a type guessed by URLConnection from the
		// file name, for example page.html gives text/html, and application/octet-stream when
		// there is no name or the extension is unknown.
		if (c.xml) {
			return "text/xml";
		}
		String guessed = c.fileName == null ? null : URLConnection.guessContentTypeFromName(c.fileName);
		return guessed == null ? "application/octet-stream" : guessed;
	}

	/** Opis danych w DataObjectFormat (nazwa pliku w postaci nagłówka Content-Disposition). */
	private static String description(Content c) {
		// For example a.txt gives attachment; filename="a.txt". Without a file name the result is
		// null and the DataObjectFormat gets no description.
		return c.fileName == null ? null : "attachment; filename=\"" + c.fileName + "\"";
	}

	/**
	 * Składa nowy podpis XAdES danych i zapisuje dokument wynikowy. Podpis otoczony trafia do
	 * podpisywanego dokumentu XML, otaczający i zewnętrzny tworzą nowy dokument.
	 */
	private void signContents(List<Content> contents, String signatureId, X509Certificate cert, PrivateKey key,
			SignatureType type, boolean qualified, OutputStream os) throws IOException, PKIException {
		// Checked before the try block, so this reaches the caller as IllegalArgumentException.
		// The same exception raised inside the try, as for a missing detached URI, is wrapped into
		// PKIException by the last catch.
		if (contents.isEmpty()) {
			throw new IllegalArgumentException("Brak danych do podpisania");
		}
		try {
			// Each call takes its own factory bound to a fresh XSecProvider instance, whatever the
			// provider order registered in Security.
			XMLSignatureFactory sigFac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
			// One random suffix per signature; buildId combines it with fixed names so the Ids
			// inside this signature differ from those of other signatures in the document. The
			// leading underscore keeps the Id a valid XML name, which cannot begin with a digit as
			// a UUID may.
			String objectId = "_" + UUID.randomUUID();
			// The digest algorithm of every data reference comes from the current SignProperties.
			DigestMethod digest = sigFac.newDigestMethod(SignatureUtil.getDigestAlgorithmUri(signProperties), null);
			List<javax.xml.crypto.dsig.Reference> refs = new ArrayList<javax.xml.crypto.dsig.Reference>();
			List<Content> described = new ArrayList<Content>();
			List<XMLObject> objects = new ArrayList<XMLObject>();
			Map<String, byte[]> detached = new HashMap<String, byte[]>();
			Document doc;
			Node parent;
			if (type == SignatureType.ENVELOPED) {
				// An enveloped signature needs exactly one XML input, because the signature is
				// inserted into that very document.
				if (contents.size() != 1 || !contents.get(0).xml) {
					throw new UniXAdESException(PKIErrorCode.UNSUPPORTED_SIGNATURE, "podpis otoczony wymaga jednego dokumentu XML");
				}
				doc = SignatureUtil.parseSignature(new ByteArrayInputStream(contents.get(0).data));
				// The signature will become the last child of the root element.
				parent = doc.getDocumentElement();
				// The empty URI selects the whole document; the enveloped or XPath transform keeps
				// the signature itself out of the digest.
				refs.add(sigFac.newReference("", digest, Collections.singletonList(envelopedTransform(sigFac)), null,
						SignatureUtil.buildId("Reference", objectId)));
				// described mirrors refs index for index, so the DataObjectFormat loop below can
				// pair each content with refs.get(i).
				described.add(contents.get(0));
			} else {
				// Enveloping and detached signatures start from an empty document whose only child
				// will be the signature element.
				doc = DOMUtils.newDocument(true, false, false);
				parent = doc;
				// Reference and object names carry the position i; the third content, for example,
				// gets Ids built from Reference2 and Object2.
				for (int i = 0; i < contents.size(); i++) {
					Content c = contents.get(i);
					String refId = SignatureUtil.buildId("Reference" + i, objectId);
					if (type == SignatureType.ENVELOPING) {
						String id = SignatureUtil.buildId("Object" + i, objectId);
						// XML content is embedded as parsed elements with no Encoding attribute;
						// binary content is embedded as base64 text and the object declares base64
						// encoding.
						objects.add(sigFac.newXMLObject(Collections.singletonList(objectContent(doc, c)), id, mimeType(c),
								c.xml ? null : "http://www.w3.org/2000/09/xmldsig#base64"));
						// The reference points by fragment to the object Id within the same
						// signature.
						refs.add(sigFac.newReference("#" + id, digest, null, OBJECT_TYPE, refId));
					} else {
						// A detached reference needs a name to point to, and data given only as a
						// stream has none.
						if (c.uri == null) {
							throw new IllegalArgumentException("Podpis zewnętrzny wymaga URI danych");
						}
						// The bytes are registered under the reference URI, so the dereferencer in
						// signWithFormats serves them instead of fetching the URI; two contents
						// with the same name share one map entry, and the later bytes win.
						detached.put(c.uri, c.data);
						refs.add(sigFac.newReference(c.uri, digest, null, null, refId));
					}
					described.add(c);
				}
			}
			// A signatureId given by the caller is used as it is; otherwise one is derived from
			// objectId.
			if (signatureId == null) {
				signatureId = SignatureUtil.buildId("Signature", objectId);
			}
			List<DataObjectFormat> formats = new ArrayList<DataObjectFormat>();
			for (int i = 0; i < described.size(); i++) {
				Content c = described.get(i);
				// Each format points back to its data reference by Id; in the enveloped case the
				// single reference and the single content form the only pair.
				formats.add(SignatureUtil.createDataObjectFormat(description(c), mimeType(c), "#" + refs.get(i).getId(), null));
			}
			Element signatureElement = signWithFormats(doc, parent, refs, formats, objects, detached, signatureId, objectId,
					cert, key, qualified);
			// finish may add a signature time stamp before the document is written to os.
			finish(doc, signatureElement, objectId, os);
		} catch (PKIException | IOException e) {
			// PKIException, UniXAdESException included, and IOException pass through; any other
			// exception, from XML parsing or JSR 105 for example, becomes PKIException with
			// EXTERNAL_EXCEPTION.
			throw e;
		} catch (Exception e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	private Transform envelopedTransform(XMLSignatureFactory sigFac) throws Exception {
		// Either property set to a true-like value switches to an XPath filter (BooleanUtils
		// accepts true, yes and on); both default to false.
		if (BooleanUtils.toBoolean(signProperties.getProperty("pl.pelritec.procertum.xades.defaultXPath", "false"))
				|| BooleanUtils.toBoolean(signProperties.getProperty("pl.pelritec.procertum.xades.useEnhancedEnvelopedTransform", "false"))) {
			// The filter expression comes from UniXPathTransformService and uses the ds prefix,
			// which is bound here to the XML Signature namespace.
			return sigFac.newTransform(Transform.XPATH, new XPathFilterParameterSpec(UniXPathTransformService.ENHANCED_ENVELOPED_TRANSFORM_1,
					Collections.singletonMap("ds", XMLSignature.XMLNS)));
		}
		// Otherwise the standard enveloped-signature transform is used.
		return sigFac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null);
	}

	private static XMLStructure objectContent(Document doc, Content c) throws Exception {
		if (c.xml) {
			// The XML is parsed on its own and its root element is deep-copied into the signature
			// document, since a node can be inserted only into the document that owns it.
			Document content = SignatureUtil.parseSignature(new ByteArrayInputStream(c.data));
			return new DOMStructure(doc.importNode(content.getDocumentElement(), true));
		}
		// The MIME encoder breaks lines every 76 characters; the object created in signContents
		// declares base64 encoding to match.
		return new DOMStructure(doc.createTextNode(java.util.Base64.getMimeEncoder().encodeToString(c.data)));
	}

	/** Dodaje znacznik czasu podpisu, gdy wymaga go polityka, i zapisuje dokument. */
	private void finish(Document doc, Element signatureElement, String objectId, OutputStream os) throws Exception {
		// A time stamp is added only when the policy lists the signature time stamp as a required
		// unsigned property.
		if (policy().isUnsignedPropertyRequired(ObjectID.timeStampToken)) {
			// The JSR 105 object used for signing is not an XAdESSignature, so the signatures are
			// parsed again from the DOM and the new one is found by its Id attribute.
			XAdESSignature signature = SignatureUtil.findSignatureInList(SignatureUtil.parseSignatures(doc, false),
					signatureElement.getAttribute("Id"));
			SignatureUtil.addSignatureTimeStamp(doc, signature, objectId, policy(), true, signProperties);
		}
		// The document is written in every case, with or without a time stamp.
		SignatureUtil.writeSignature(doc, os);
	}

	/** Podpis równoległy: te same dane co istniejący podpis (wskazany albo pierwszy). */
	private void addSignature(InputStream is, String signatureId, InputStream content, ReferenceDataSource[] sources,
			X509Certificate cert, PrivateKey key, boolean qualified, OutputStream os) throws IOException, PKIException {
		try {
			// The whole existing document is parsed and the new signature is added to it, so the
			// output keeps the earlier signatures.
			Document doc = SignatureUtil.parseSignature(is);
			List<XAdESSignature> signatures = SignatureUtil.parseSignatures(doc, true);
			// Without signatureId the first entry of parseSignatures(doc, true) is used; with one,
			// the Id is searched in parseSignatures(doc, false).
			XAdESSignature existing = signatureId == null ? (signatures.isEmpty() ? null : signatures.get(0))
					: SignatureUtil.findSignatureInList(signatures, signatureId);
			if (existing == null) {
				// With a null id the message ends after the base text. Being inside the try, this
				// exception surfaces as PKIException.
				throw new IllegalArgumentException("Nie znaleziono podpisu " + (signatureId == null ? "" : "o ID: " + signatureId));
			}
			// Read once and reused for every external reference that has no matching
			// ReferenceDataSource.
			byte[] contentData = content == null ? null : IOUtils.toByteArray(content);
			XMLSignatureFactory sigFac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
			// Copied references are digested with the current algorithm, not with the one the
			// existing signature used.
			DigestMethod digest = sigFac.newDigestMethod(SignatureUtil.getDigestAlgorithmUri(signProperties), null);
			String objectId = "_" + UUID.randomUUID();
			String newSignatureId = SignatureUtil.buildId("Signature", objectId);
			List<javax.xml.crypto.dsig.Reference> refs = new ArrayList<javax.xml.crypto.dsig.Reference>();
			// Maps each old reference Id to its new Id; it is used both to select
			// DataObjectFormats and to renumber them.
			Map<String, String> mappedIds = new HashMap<String, String>();
			Map<String, byte[]> detached = new HashMap<String, byte[]>();
			int i = 0;
			// References are copied in their original order and i advances only for copied ones,
			// so the new Ids stay consecutive: data, SignedProperties, data become Reference0 and
			// Reference1.
			for (Object next : existing.getSignedInfo().getReferences()) {
				javax.xml.crypto.dsig.Reference old = (javax.xml.crypto.dsig.Reference) next;
				// SignedProperties belong to the existing signer and signWithFormats builds new
				// ones, so that reference is skipped as well.
				if (SIGNED_PROPERTIES_TYPE.equals(old.getType()) || SIGNERS_DECLARATION_TYPE.equals(old.getType())) {
					continue; // deklaracja podpisującego należy tylko do jego podpisu
				}
				List<Transform> transforms = new ArrayList<Transform>();
				for (Object t : old.getTransforms()) {
					// Each transform is rebuilt for the new signature, so the data is digested
					// after the same processing steps.
					transforms.add(SignatureUtil.copyTransform((Transform) t, null));
				}
				String refId = SignatureUtil.buildId("Reference" + i++, objectId);
				// URI and type are kept; null is passed when there are no transforms.
				refs.add(sigFac.newReference(old.getURI(), digest, transforms.isEmpty() ? null : transforms, old.getType(), refId));
				// A reference without an Id is still copied, but none of its formats can follow,
				// because formats are matched through this map.
				if (old.getId() != null) {
					mappedIds.put(old.getId(), refId);
				}
				String uri = old.getURI();
				// Same-document references (an empty URI or a #fragment) resolve inside the parsed
				// document; only other URIs need external bytes.
				if (uri != null && !uri.isEmpty() && !uri.startsWith("#")) {
					detached.put(uri, externalData(old, contentData, sources));
				}
			}
			List<DataObjectFormat> formats = new ArrayList<DataObjectFormat>();
			// Only formats whose ObjectReference, without its leading #, names a copied reference
			// are carried over and rewritten with the new Ids; formats of skipped references, such
			// as the signer declaration, are dropped. A missing list yields no formats.
			for (Object format : org.apache.commons.collections4.ListUtils.emptyIfNull(SignatureUtil.getSignedDataObjectPropertyList(existing, "dataObjectFormat"))) {
				if (mappedIds.containsKey(((DataObjectFormat) format).getObjectReference().getURI().replaceFirst("^#", ""))) {
					formats.add(SignatureUtil.copyDataObjectFormat((DataObjectFormat) format, mappedIds));
				}
			}
			// The DOM element of the existing signature decides where the new one is placed.
			Element existingElement = DOMUtil.getElementById(doc, existing.getId());
			// A document has only one root element, so a signature that is the root must be
			// wrapped before it can have a sibling.
			if (existingElement == doc.getDocumentElement()) {
				// podpisy równoległe muszą mieć wspólny element nadrzędny
				Element wrapper = doc.createElementNS(null, "Signatures");
				doc.replaceChild(wrapper, existingElement);
				wrapper.appendChild(existingElement);
			}
			// The new signature is appended to the parent of the existing one; no new ds:Object is
			// needed because the data is already referenced.
			Element signatureElement = signWithFormats(doc, existingElement.getParentNode(), refs, formats,
					new ArrayList<XMLObject>(), detached,
					newSignatureId, objectId, cert, key, qualified);
			finish(doc, signatureElement, objectId, os);
		} catch (PKIException | IOException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	private static byte[] externalData(javax.xml.crypto.dsig.Reference ref, byte[] content, ReferenceDataSource[] sources) throws IOException {
		// Sources are tried in array order and the first match wins. A source matches when its
		// reference string equals the Id or the URI of the reference; one with a null or empty
		// reference matches any reference.
		if (sources != null) {
			for (ReferenceDataSource source : sources) {
				String key = source.getReference() == null ? "" : source.getReference();
				if (key.equals(ref.getId()) || key.equals(ref.getURI()) || key.isEmpty()) {
					// The stream is opened and closed for each reference the source serves, so a
					// catch-all source is read once per external reference.
					try (InputStream in = source.getInputStream()) {
						return IOUtils.toByteArray(in);
					}
				}
			}
		}
		// Without a matching source, the shared content bytes serve every external reference; with
		// neither, signing stops with this exception.
		if (content == null) {
			throw new IllegalArgumentException("Brak danych referencji " + ref.getURI());
		}
		return content;
	}

	/**
	 * Podpisuje referencje (z ich DataObjectFormat i właściwościami XAdES wg polityki) i dopisuje
	 * podpis do elementu nadrzędnego. Dane referencji zewnętrznych pochodzą z mapy detached (URI na
	 * dane). Zwraca element ds:Signature.
	 */
	private Element signWithFormats(Document doc, Node parent, List<javax.xml.crypto.dsig.Reference> refs, List<DataObjectFormat> formats,
			List<XMLObject> objects, Map<String, byte[]> detached, String signatureId, String objectId, X509Certificate cert,
			PrivateKey key, boolean qualified) throws Exception {
		// Loads the default policy if needed, before anything is built.
		XMLSignaturePolicy policyInfo = policy();
		XMLSignatureFactory sigFac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
		// A qualified signature fails here when its path does not verify.
		CertificationPath path = certificationPath(cert, qualified);
		// Copies keep the caller's lists unchanged while the declaration and the qualifying
		// properties are added.
		List<javax.xml.crypto.dsig.Reference> allRefs = new ArrayList<javax.xml.crypto.dsig.Reference>(refs);
		List<DataObjectFormat> allFormats = new ArrayList<DataObjectFormat>(formats);
		List<XMLObject> allObjects = new ArrayList<XMLObject>(objects);
		// When the property is absent, no declaration is added.
		String declaration = signProperties.getProperty("pl.pelritec.procertum.sign.signer.declaration");
		if (declaration != null) {
			// deklaracja podpisującego (powód podpisu): podpisany obiekt z tekstem, jego referencja i DataObjectFormat
			String declarationId = SignatureUtil.buildId("SignersDeclaration", objectId);
			// The declaration text becomes a plain text node in its own signed object.
			allObjects.add(sigFac.newXMLObject(Collections.singletonList(new DOMStructure(doc.createTextNode(declaration))),
					declarationId, "text/plain", null));
			// The declaration gets its own reference, typed as a signers declaration and digested
			// with the same algorithm as the data.
			javax.xml.crypto.dsig.Reference declarationRef = sigFac.newReference("#" + declarationId,
					sigFac.newDigestMethod(SignatureUtil.getDigestAlgorithmUri(signProperties), null), null, SIGNERS_DECLARATION_TYPE,
					SignatureUtil.buildId("SignersDeclarationReference", objectId));
			// Added after the data references, so the index pairing of data references and formats
			// made by the callers is not disturbed.
			allRefs.add(declarationRef);
			allFormats.add(SignatureUtil.createSignersDeclarationFormat(declarationId, declarationRef));
		}
		// Signed properties get the full format list, declaration included, and unsigned
		// properties get the certification path. The target #signatureId ties the properties to
		// this signature.
		QualifyingProperties qp = SignatureUtil.getFactory().newQualifyingProperties(
				SignatureUtil.createSignedProperties(signProperties, policyInfo, allFormats, objectId, cert),
				SignatureUtil.createUnsignedProperties(policyInfo, path, objectId), "#" + signatureId,
				SignatureUtil.buildId("QualifyingProperties", objectId));
		// QualifyingProperties sit in an extra ds:Object that has no Id, MIME type or encoding.
		allObjects.add(sigFac.newXMLObject(Collections.singletonList((XMLStructure) qp), null, null, null));
		// KeyInfo carries the whole certification path for a qualified signature and only the
		// certificate otherwise.
		XMLSignature signature = sigFac.newXMLSignature(
				SignatureUtil.createSignedInfo(signProperties, true, policy(), objectId, allRefs),
				SignatureUtil.createKeyInfo(signProperties, policy(), objectId, path, qualified ? "CERTIFICATIONPATH" : "CERTIFICATE"),
				allObjects, signatureId, SignatureUtil.buildId("SignatureValue", objectId));
		// A DOMSignContext with a parent node appends the ds:Signature as the last child of that
		// node; for a new document that node is the document itself.
		DOMSignContext context = new DOMSignContext(key, parent);
		// XML Signature elements get the ds prefix and XAdES elements the xades prefix.
		context.setDefaultNamespacePrefix("ds");
		context.putNamespacePrefix(XADES_NAMESPACE, "xades");
		// A fresh enveloping or detached document has no root yet, so there is nothing to
		// register.
		if (doc.getDocumentElement() != null) {
			for (Element withId : DOMUtil.getElement(doc.getDocumentElement(), null, null, null)) {
				// Each element with an Id attribute is registered as an ID, so #fragment
				// references such as copied references or a countersigned SignatureValue resolve;
				// a parsed DOM does not know on its own that Id is an ID attribute.
				if (withId.hasAttribute("Id")) {
					context.setIdAttributeNS(withId, null, "Id");
				}
			}
		}
		// The default dereferencer is kept so the lambda can fall back to it.
		final URIDereferencer defaultDereferencer = sigFac.getURIDereferencer();
		context.setURIDereferencer((uriReference, ctx) -> {
			// Exact string match on the reference URI: registered detached data is returned as an
			// octet stream without fetching anything, and every other URI, #fragments included,
			// goes to the default dereferencer.
			byte[] data = detached.get(uriReference.getURI());
			return data != null ? new OctetStreamData(new ByteArrayInputStream(data), uriReference.getURI(), null)
					: defaultDereferencer.dereference(uriReference, ctx);
		});
		// sign computes the digests and the signature value and inserts the signature into the DOM
		// under parent.
		signature.sign(context);
		logger.info("Złożono podpis XAdES id: {}", signatureId);
		// The element is looked up again by its Id; finish and the callers work with this element.
		return DOMUtil.getElementById(doc, signatureId);
	}

	/** Kontrasygnata podpisu (wskazanego albo jedynego podpisu głównego). */
	private void counterSignature(InputStream is, String signatureId, X509Certificate cert, PrivateKey key, boolean qualified,
			OutputStream os) throws IOException, PKIException {
		try {
			Document doc = SignatureUtil.parseSignature(is);
			Element target;
			// Without an id the document must hold exactly one top-level signature; when there are
			// several, the caller must name the one to countersign.
			if (signatureId == null) {
				List<SignatureUtil.SignatureRef> top = SignatureUtil.listSignatures(doc, true);
				if (top.size() != 1) {
					// Raised inside the try, so it surfaces as PKIException with
					// EXTERNAL_EXCEPTION.
					throw new IllegalArgumentException("Dokument zawiera " + top.size() + " podpisów, należy wskazać identyfikator podpisu");
				}
				target = top.get(0).getElement();
			} else {
				SignatureUtil.SignatureRef ref = SignatureUtil.findSignatureInDocument(signatureId, doc);
				if (ref == null) {
					throw new IllegalArgumentException("Nie znaleziono podpisu o ID: " + signatureId);
				}
				target = ref.getElement();
			}
			// The countersignature signs the SignatureValue element of the target signature.
			Element signatureValue = DOMUtil.getChildElement(target, XMLSignature.XMLNS, "SignatureValue");
			// The reference needs a fragment Id, so a random one is set when none exists. This
			// changes the DOM of the target signature but not its signed data, because
			// SignatureValue is outside SignedInfo.
			if (!signatureValue.hasAttribute("Id")) {
				signatureValue.setAttributeNS(null, "Id", SignatureUtil.buildId("SignatureValue", "_" + UUID.randomUUID()));
			}
			// Missing UnsignedProperties and UnsignedSignatureProperties are created, while a new
			// CounterSignature element is always appended, so each countersignature gets its own
			// container.
			Element counterSignature = appendXAdES(child(child(qualifyingProperties(target), "UnsignedProperties"),
					"UnsignedSignatureProperties"), "CounterSignature");
			XMLSignatureFactory sigFac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
			String objectId = "_" + UUID.randomUUID();
			// The single reference points to the SignatureValue by Id and is typed as a
			// countersigned signature; no data formats or extra objects are added.
			javax.xml.crypto.dsig.Reference ref = sigFac.newReference("#" + signatureValue.getAttribute("Id"),
					sigFac.newDigestMethod(SignatureUtil.getDigestAlgorithmUri(signProperties), null), null, COUNTERSIGNED_TYPE,
					SignatureUtil.buildId("Reference", objectId));
			// The new ds:Signature is placed inside the CounterSignature element.
			Element signatureElement = signWithFormats(doc, counterSignature, Collections.singletonList(ref),
					new ArrayList<DataObjectFormat>(), new ArrayList<XMLObject>(), new HashMap<String, byte[]>(), SignatureUtil.buildId("Signature", objectId),
					objectId, cert, key, qualified);
			finish(doc, signatureElement, objectId, os);
		} catch (PKIException | IOException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	private static Element qualifyingProperties(Element signatureElement) {
		// Only direct ds:Object children are searched and only the XAdES 1.3.2 namespace is
		// recognised; the first QualifyingProperties found is used.
		for (Element object : DOMUtil.getChildElements(signatureElement, XMLSignature.XMLNS, "Object")) {
			Element qp = DOMUtil.getChildElement(object, XADES_NAMESPACE, "QualifyingProperties");
			if (qp != null) {
				return qp;
			}
		}
		throw new IllegalArgumentException("Podpis nie zawiera właściwości XAdES");
	}

	/** Element potomny XAdES, tworzony gdy go brak. */
	private static Element child(Element parent, String localName) {
		Element found = DOMUtil.getChildElement(parent, XADES_NAMESPACE, localName);
		// An existing child with that name is reused; otherwise a new one is appended at the end
		// of parent.
		return found != null ? found : appendXAdES(parent, localName);
	}

	private static Element appendXAdES(Element parent, String localName) {
		// The new element takes the parent's prefix, so no new namespace declaration is needed
		// when that prefix is bound to the XAdES namespace; with no prefix it is created
		// unprefixed.
		String prefix = parent.getPrefix();
		Element e = parent.getOwnerDocument().createElementNS(XADES_NAMESPACE, prefix == null ? localName : prefix + ":" + localName);
		// Appended as the last child, after any properties already present.
		parent.appendChild(e);
		return e;
	}

	// ------------------------------------------------------------------ walidacja i weryfikacja

	/** Dokument podpisu, identyfikatory sprawdzanych podpisów i katalog bazowy. */
	private static final class Target {
		/**
		 * Raw signature bytes, kept so the document can be parsed and read afresh for every
		 * verifier.
		 */
		byte[] signature;
		/**
		 * Ids of the signatures to check; a null entry stands for the first signature, the only
		 * one allowed to lack an Id.
		 */
		List<String> ids = new ArrayList<String>();
		/**
		 * Base directory for relative reference URIs; it stays null when none was given or when
		 * the text parameter turned out to be a signature id.
		 */
		String baseDir;
	}

	private static Target target(InputStream is, String signatureId, String idOrDir) throws IOException, PKIException {
		Target t = new Target();
		// Reads is to its end without closing it.
		t.signature = IOUtils.toByteArray(is);
		Document doc;
		try {
			doc = SignatureUtil.parseSignature(new ByteArrayInputStream(t.signature));
		} catch (Exception e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		// The text parameter counts as a signature id only when no explicit id was given and a
		// signature with that id exists; otherwise it is kept as the base directory, even next to
		// an explicit id. For example S1 selects signature S1 if present, while /data becomes the
		// base directory.
		if (signatureId == null && idOrDir != null && SignatureUtil.findSignatureInDocument(idOrDir, doc) != null) {
			signatureId = idOrDir;
		} else {
			t.baseDir = idOrDir;
		}
		if (signatureId != null) {
			t.ids.add(signatureId);
		} else {
			// Without any id, every signature that listSignatures(doc, false) returns is checked.
			List<SignatureUtil.SignatureRef> refs = SignatureUtil.listSignatures(doc, false);
			if (refs.isEmpty()) {
				throw new UniXAdESVerifyException(PKIErrorCode.UNSUPPORTED_SIGNATURE, "brak podpisu XAdES");
			}
			for (SignatureUtil.SignatureRef ref : refs) {
				// Only the first listed signature may lack an Id: signatures with Ids absent, S2
				// give [null, S2], while S1, absent fails. doVerify resolves a null entry as the
				// first top-level signature.
				if (!ref.getElement().hasAttribute("Id") && ref != refs.get(0)) {
					throw new UniXAdESVerifyException(PKIErrorCode.UNSUPPORTED_SIGNATURE,
							"podpis bez identyfikatora nie jest pierwszym podpisem dokumentu");
				}
				t.ids.add(ref.getElement().hasAttribute("Id") ? ref.getElement().getAttribute("Id") : null);
			}
		}
		return t;
	}

	private void doValidate(VerifyProperties props, String signatureId, String idOrDir, InputStream is, InputStream content,
			ReferenceDataSource... sources) throws IOException, PKIException {
		Target t = target(is, signatureId, idOrDir);
		// The content is buffered once and given to each verifier as a new stream.
		byte[] contentData = content == null ? null : IOUtils.toByteArray(content);
		for (String id : t.ids) {
			logger.debug("Walidacja podpisu id: {}", id);
			// Each id gets a fresh verifier over its own stream of the original bytes. The policy
			// field is passed as it is, without policy(), so validation never loads the default
			// resource.
			new XAdESSignatureVerifier(new ByteArrayInputStream(t.signature), props).verifySignature(id, t.baseDir,
					contentData == null ? null : new ByteArrayInputStream(contentData), sources, policy, false, false);
		}
	}

	private void doVerify(String signatureId, String idOrDir, InputStream is, InputStream content, ValidationDataFormat format,
			OutputStream os, boolean qualified, ReferenceDataSource... sources) throws IOException, PKIException {
		Target t = target(is, signatureId, idOrDir);
		byte[] contentData = content == null ? null : IOUtils.toByteArray(content);
		try {
			// One DOM is parsed up front and collects the extensions for all ids, while the
			// verifiers read the original bytes, so properties added for one signature do not
			// affect the verification of the next.
			Document doc = SignatureUtil.parseSignature(new ByteArrayInputStream(t.signature));
			for (String id : t.ids) {
				logger.debug("Weryfikacja podpisu id: {}", id);
				// Verification always uses the instance verifyProperties.
				XAdESSignatureVerifier2 verifier = new XAdESSignatureVerifier2(new ByteArrayInputStream(t.signature), verifyProperties);
				verifier.verifySignature(id, t.baseDir, contentData == null ? null : new ByteArrayInputStream(contentData),
						sources, policy, qualified, true);
				// A null id selects the first top-level signature, in line with target(), which
				// lets only the first signature lack an Id.
				XAdESSignature signature = id == null ? SignatureUtil.parseSignatures(doc, true).get(0)
						: SignatureUtil.findSignatureInList(SignatureUtil.parseSignatures(doc, false), id);
				// extend reads the certificate and context that the verifier set up in
				// verifySignature, so it must follow that call.
				extend(doc, signature, verifier, format);
			}
			// Written once after all signatures, whether or not anything was added.
			SignatureUtil.writeSignature(doc, os);
		} catch (PKIException | IOException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/** Dodaje do podpisu brakujące właściwości formatu (znaczniki czasu, referencje i wartości danych weryfikacyjnych). */
	private void extend(Document doc, XAdESSignature signature, AbstractXAdESVerifier verifier, ValidationDataFormat format) throws Exception {
		X509Certificate cert = verifier.certificate;
		String baseURI = verifier.context.getBaseURI();
		URIDereferencer dereferencer = verifier.context.getURIDereferencer();
		// Nothing is added when no format is requested or the signature already meets it.
		if (format == null || SignatureFormatChecker.meetsMinimumFormat(signature, format)) {
			return;
		}
		// The format flags are tested bit by bit below; each bit adds a property only when it is
		// absent, except the archive time stamp, which is added every time its bit is set.
		int flags = format.getFlags();
		String objectId = "_" + UUID.randomUUID();
		// Bit value 2 requests a signature time stamp.
		if ((flags & 2) != 0 && SignatureUtil.getUnsignedPropertyValues(signature, ObjectID.timeStampToken).isEmpty()) {
			SignatureUtil.addSignatureTimeStamp(doc, signature, objectId, policy, true, verifyProperties);
		}
		// When none of the bit values 4, 8, 16 and 32 is set, no certification path is needed: at
		// most an archive time stamp (bit value 256) is added and extension ends.
		if ((flags & (4 | 8 | 16 | 32)) == 0) {
			if ((flags & 256) != 0) {
				SignatureUtil.addArchiveTimeStamp(doc, signature, objectId, policy, true, baseURI, dereferencer, verifyProperties);
			}
			return;
		}
		// Output lists that verifyCertificationPath fills with the certificates and revocation
		// data it used.
		List<X509Certificate> certValues = new ArrayList<X509Certificate>();
		List<Collection<X509CRL>> crlValues = new ArrayList<Collection<X509CRL>>();
		List<Collection<byte[]>> ocspValues = new ArrayList<Collection<byte[]>>();
		// The path is rebuilt from the certificate stores for the certificate the verifier found,
		// and verified again at the current time.
		CertificationPath path = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(cert);
		CertRevReq revReq = policy == null ? null : policy.getSignerRevReq();
		// The same ordinal rule as in signing; here the policy may be null, which falls back to
		// eitherCheck.
		EnuRevReq end = revReq == null ? EnuRevReq.eitherCheck : EnuRevReq.values()[revReq.getEndCertRevReq().getEnuRevReq()];
		EnuRevReq ca = revReq == null ? EnuRevReq.eitherCheck : EnuRevReq.values()[revReq.getCaCerts().getEnuRevReq()];
		UniX509Factory.getInstance().verifyCertificationPath(path, end, ca, new java.util.Date(), null, certValues, crlValues, ocspValues);
		// CRL and OCSP collections are flattened into single lists for the property builders.
		List<X509CRL> crls = new ArrayList<X509CRL>();
		for (Collection<X509CRL> c : crlValues) {
			crls.addAll(c);
		}
		List<byte[]> ocsps = new ArrayList<byte[]>();
		for (Collection<byte[]> c : ocspValues) {
			ocsps.addAll(c);
		}
		// The container is found in the live DOM by the signature Id and created if missing.
		Element usp = child(child(qualifyingProperties(DOMUtil.getElementById(doc, signature.getId())), "UnsignedProperties"),
				"UnsignedSignatureProperties");
		// Bit value 8 adds complete certificate and revocation references together, only when
		// certificate references are absent.
		if ((flags & 8) != 0 && SignatureUtil.getCompleteCertificateRefs(signature) == null) {
			appendProperty(usp, SignatureUtil.createCompleteCertificateRefs(verifyProperties, path, objectId));
			appendProperty(usp, SignatureUtil.createCompleteRevocationRefs(verifyProperties, crls, ocsps, objectId));
		}
		// Bit value 128 adds a SigAndRefs time stamp and takes precedence over bit value 64, which
		// adds a RefsOnly time stamp; at most one of the two is added per call.
		if ((flags & 128) != 0 && SignatureUtil.getSingleSigAndRefsTimeStamp(signature) == null) {
			// The signature is parsed again so the time stamp covers the references just appended
			// to the DOM, which the earlier object does not contain.
			SignatureUtil.addSigAndRefsTimeStamp(doc, reparsed(doc, signature), objectId, policy, true, verifyProperties);
		} else if ((flags & 64) != 0 && SignatureUtil.getSingleRefsOnlyTimeStamp(signature) == null) {
			SignatureUtil.addRefsOnlyTimeStamp(doc, reparsed(doc, signature), objectId, policy, true, verifyProperties);
		}
		// Bit value 16 adds certificate and revocation values, only when certificate values are
		// absent; the certificates come from the path.
		if ((flags & 16) != 0 && SignatureUtil.getCertificateValues(signature) == null) {
			appendProperty(usp, SignatureUtil.createCertificateValues(path, objectId));
			appendProperty(usp, SignatureUtil.createRevocationValues(crls, ocsps, objectId));
		}
		// The archive time stamp comes last so it is computed over everything added before it.
		if ((flags & 256) != 0) {
			SignatureUtil.addArchiveTimeStamp(doc, reparsed(doc, signature), objectId, policy, true, baseURI, dereferencer, verifyProperties);
		}
	}

	private static XAdESSignature reparsed(Document doc, XAdESSignature signature) throws Exception {
		// Parses all signatures of the document again and picks the one with the same Id, giving
		// an object that matches the current DOM.
		return SignatureUtil.findSignatureInList(SignatureUtil.parseSignatures(doc, false), signature.getId());
	}

	private static void appendProperty(Element usp, Object property) {
		// Properties built by SignatureUtil are expected as DOMStructure; the node is
		// deep-imported into the signature document and appended as the last unsigned signature
		// property.
		Node node = ((DOMStructure) property).getNode();
		usp.appendChild(usp.getOwnerDocument().importNode(node, true));
	}

	// ------------------------------------------------------------------ odczyt

	private static Document parse(InputStream is) throws IOException, PKIException {
		// IOException passes through unchanged; parser and other failures become PKIException
		// carrying the exception class name.
		try {
			return SignatureUtil.parseSignature(is);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	@Override
	public List<SignatureInfo> getSignatures(InputStream is) throws IOException, PKIException {
		return UniXAdESUtils.getSignatures(parse(is));
	}

	@Override
	public XMLObject getXMLObjectById(InputStream is, String objectId) throws IOException, PKIException {
		// The object is searched by Id in the whole parsed document.
		return SignatureUtil.findXmlObjectInDocument(parse(is), objectId);
	}

	@Override
	public void getContent(InputStream is, OutputStream os) throws IOException, PKIException {
		UniXAdESUtils.getContent(parse(is), os);
	}

	@Override
	public void getContent(InputStream is, String signatureId, String objectId, OutputStream os) throws IOException, PKIException {
		Document doc = parse(is);
		try {
			// A null signatureId selects the first top-level signature.
			XAdESSignature signature = signatureId == null ? SignatureUtil.parseSignatures(doc, true).get(0)
					: SignatureUtil.findSignatureInList(SignatureUtil.parseSignatures(doc, false), signatureId);
			if (signature == null) {
				throw new IllegalArgumentException("Nie znaleziono podpisu o ID: " + signatureId);
			}
			SignatureUtil.writeReferencedObject(doc, signature, objectId, os);
		} catch (javax.xml.crypto.MarshalException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	@Override
	public void checkDataAndSignature(InputStream is, InputStream content) throws IOException, PKIException {
		// Validates every signature of the document against the given content, with no signature
		// id or base directory.
		doValidate(verifyProperties, null, null, is, content);
	}

	@Override
	public List<byte[]> getOCSPValues(InputStream is) throws IOException, PKIException {
		List<byte[]> result = new ArrayList<byte[]>();
		try {
			// expandWithCounterSignatures includes countersignatures, so their OCSP responses are
			// collected too, in the order of signatures and of values within each.
			for (XAdESSignature signature : SignatureUtil.expandWithCounterSignatures(SignatureUtil.parseSignatures(parse(is), true))) {
				RevocationValues values = SignatureUtil.getRevocationValues(signature);
				// Signatures without RevocationValues or without OCSP values add nothing; the list
				// is empty when none has any.
				if (values != null && values.getOCSPValues() != null) {
					for (Object value : values.getOCSPValues()) {
						result.add(((EncapsulatedOCSPValue) value).getOCSPResponse());
					}
				}
			}
		} catch (javax.xml.crypto.MarshalException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		return result;
	}

	// ------------------------------------------------------------------ przeciążenia: podpis

	@Override
	public void sign(X509Certificate cert, PrivateKey key, OutputStream os, Reference... refs) throws IOException, PKIException {
		// Detached signature over the given references, with a generated signature id and no check
		// of the certification path.
		signContents(referenceContents(refs), null, cert, key, SignatureType.DETACHED, false, os);
	}

	@Override
	public void signQualified(X509Certificate cert, PrivateKey key, OutputStream os, Reference... refs) throws IOException, PKIException {
		// Same as sign, but the signer's path is built and verified and the whole path goes into
		// KeyInfo.
		signContents(referenceContents(refs), null, cert, key, SignatureType.DETACHED, true, os);
	}

	private static List<Content> referenceContents(Reference... refs) throws IOException {
		List<Content> result = new ArrayList<Content>();
		for (Reference ref : refs) {
			byte[] data;
			// A reference's data source, when present, is used instead of opening its URI; either
			// stream is closed after reading.
			try (InputStream in = ref.getDataSource() != null ? ref.getDataSource().getInputStream() : new URI(ref.getURI()).toURL().openStream()) {
				data = IOUtils.toByteArray(in);
			} catch (java.net.URISyntaxException e) {
				// An unparsable reference URI is reported as IOException.
				throw new IOException(e);
			}
			// Unlike content(), the reference URI is used exactly as given, without
			// percent-encoding; only a MIME type of exactly text/xml marks the data as XML.
			result.add(new Content(ref.getURI(), data, "text/xml".equals(ref.getMimeType()), FilenameUtils.getName(ref.getURI())));
		}
		return result;
	}

	@Override
	public void signXML(InputStream is, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, PKIException {
		// XML given only as a stream has no URI, so it can be signed enveloped or enveloping but
		// not detached.
		signContents(Collections.singletonList(content(is, null, true)), null, signer, key, signatureType, false, os);
	}

	@Override
	public void signXML(URI referenceURI, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, PKIException {
		// The document is read from the URI, and its encoded file name becomes the reference URI
		// of a detached signature.
		signContents(Collections.singletonList(content(null, referenceURI, true)), null, signer, key, signatureType, false, os);
	}

	@Override
	public void signXML(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, PKIException {
		// Like the stream overload, with a signature Id chosen by the caller.
		signContents(Collections.singletonList(content(is, null, true)), signatureId, signer, key, signatureType, false, os);
	}

	@Override
	public void signXML(URI referenceURI, String signatureId, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, PKIException {
		// Like the URI overload, with a signature Id chosen by the caller.
		signContents(Collections.singletonList(content(null, referenceURI, true)), signatureId, signer, key, signatureType, false, os);
	}

	@Override
	public void signXML(InputStream is, URI referenceURI, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, PKIException {
		// The stream supplies the bytes and the URI only the reference name, so detached signing
		// works without fetching the URI.
		signContents(Collections.singletonList(content(is, referenceURI, true)), null, signer, key, signatureType, false, os);
	}

	@Override
	public void signXML(InputStream is, URI referenceURI, String signatureId, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, PKIException {
		// Stream bytes, URI name and a caller-chosen signature Id.
		signContents(Collections.singletonList(content(is, referenceURI, true)), signatureId, signer, key, signatureType, false, os);
	}

	@Override
	public void signXML(X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os, URI... referenceURI) throws IOException, PKIException {
		// Several XML documents read from their URIs, one reference each; the enveloped type is
		// rejected when there is more than one.
		signContents(contents(true, referenceURI), null, signer, key, signatureType, false, os);
	}

	@Override
	public void signBinary(InputStream is, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, PKIException {
		// Binary data given only as a stream can be signed only as enveloping: enveloped needs XML
		// and detached needs a URI.
		signContents(Collections.singletonList(content(is, null, false)), null, signer, key, signatureType, false, os);
	}

	@Override
	public void signBinary(URI referenceURI, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, PKIException {
		// Binary data read from the URI, embedded as base64 or referenced as detached by its
		// encoded name.
		signContents(Collections.singletonList(content(null, referenceURI, false)), null, signer, key, signatureType, false, os);
	}

	@Override
	public void signBinary(InputStream is, URI referenceURI, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, PKIException {
		// The stream supplies the bytes and the URI only the name and the guessed MIME type.
		signContents(Collections.singletonList(content(is, referenceURI, false)), null, signer, key, signatureType, false, os);
	}

	@Override
	public void signBinary(X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os, URI... referenceURI) throws IOException, PKIException {
		// Several binary documents read from their URIs, one reference each, in argument order.
		signContents(contents(false, referenceURI), null, signer, key, signatureType, false, os);
	}

	@Override
	public void signXMLQualified(InputStream is, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, UniCertificateStoreManagerException, PKIException {
		// Same inputs as signXML, but the signer's path is built and verified, and KeyInfo carries
		// the whole path.
		signContents(Collections.singletonList(content(is, null, true)), null, signer, key, signatureType, true, os);
	}

	@Override
	public void signXMLQualified(URI referenceURI, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, UniCertificateStoreManagerException, PKIException {
		// Qualified signature of XML read from the URI.
		signContents(Collections.singletonList(content(null, referenceURI, true)), null, signer, key, signatureType, true, os);
	}

	@Override
	public void signXMLQualified(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, UniCertificateStoreManagerException, PKIException {
		// Qualified signature of stream XML with a caller-chosen signature Id.
		signContents(Collections.singletonList(content(is, null, true)), signatureId, signer, key, signatureType, true, os);
	}

	@Override
	public void signXMLQualified(URI referenceURI, String signatureId, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, UniCertificateStoreManagerException, PKIException {
		// Qualified signature of XML read from the URI, with a caller-chosen signature Id.
		signContents(Collections.singletonList(content(null, referenceURI, true)), signatureId, signer, key, signatureType, true, os);
	}

	@Override
	public void signXMLQualified(InputStream is, URI referenceURI, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, PKIException {
		// Qualified signature; the stream gives the bytes and the URI the name.
		signContents(Collections.singletonList(content(is, referenceURI, true)), null, signer, key, signatureType, true, os);
	}

	@Override
	public void signXMLQualified(InputStream is, URI referenceURI, String signatureId, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, UniCertificateStoreManagerException, PKIException {
		// Qualified signature with stream bytes, URI name and a caller-chosen signature Id.
		signContents(Collections.singletonList(content(is, referenceURI, true)), signatureId, signer, key, signatureType, true, os);
	}

	@Override
	public void signXMLQualified(X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os, URI... referenceURI) throws IOException, PKIException {
		// Qualified signature over several XML documents, one reference each.
		signContents(contents(true, referenceURI), null, signer, key, signatureType, true, os);
	}

	@Override
	public void signBinaryQualified(InputStream is, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, UniCertificateStoreManagerException, PKIException {
		// Qualified signature of binary stream data, which allows only the enveloping type.
		signContents(Collections.singletonList(content(is, null, false)), null, signer, key, signatureType, true, os);
	}

	@Override
	public void signBinaryQualified(URI referenceURI, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, UniCertificateStoreManagerException, PKIException {
		// Qualified signature of binary data read from the URI.
		signContents(Collections.singletonList(content(null, referenceURI, false)), null, signer, key, signatureType, true, os);
	}

	@Override
	public void signBinaryQualified(InputStream is, URI referenceURI, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, UniCertificateStoreManagerException, PKIException {
		// Qualified signature; the stream gives the bytes and the URI the name.
		signContents(Collections.singletonList(content(is, referenceURI, false)), null, signer, key, signatureType, true, os);
	}

	@Override
	public void signBinaryQualified(X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os, URI... referenceURI) throws IOException, PKIException {
		// Qualified signature over several binary documents, one reference each.
		signContents(contents(false, referenceURI), null, signer, key, signatureType, true, os);
	}

	// ------------------------------------------------------------------ przeciążenia: podpisy równoległe i kontrasygnaty

	@Override
	public void addSign(InputStream is, String id, X509Certificate cert, PrivateKey key, OutputStream os, ReferenceDataSource... refsDataSources) throws IOException, UniTSTException, UniXAdESException, PKIException {
		// Parallel signature over the data of the signature with the given id, or of the first one
		// when it is null; external data comes from the sources.
		addSignature(is, id, null, refsDataSources, cert, key, false, os);
	}

	@Override
	public void addSignQualified(InputStream is, String id, X509Certificate cert, PrivateKey key, OutputStream os, ReferenceDataSource... refsDataSources) throws IOException, UniTSTException, UniXAdESException, PKIException {
		// Qualified variant: the new signer's path is built and verified before signing.
		addSignature(is, id, null, refsDataSources, cert, key, true, os);
	}

	@Override
	public void addSignXML(InputStream is, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniTSTException, UniXAdESException, PKIException {
		// Parallel to the first signature; with neither sources nor content, an external reference
		// makes signing fail.
		addSignature(is, null, null, null, signer, key, false, os);
	}

	@Override
	public void addSignXML(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniTSTException, UniXAdESException, PKIException {
		// Parallel to the named signature, with no external data supplied.
		addSignature(is, signatureId, null, null, signer, key, false, os);
	}

	@Override
	public void addSignXML(InputStream is, InputStream content, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniTSTException, UniXAdESException, PKIException {
		// The content stream serves every external reference of the existing signature.
		addSignature(is, null, content, null, signer, key, false, os);
	}

	@Override
	public void addSignXML(InputStream is, X509Certificate signer, PrivateKey key, OutputStream os, ReferenceDataSource... refs) throws IOException, UniTSTException, UniXAdESException, PKIException {
		// External data for the first signature comes from the given sources.
		addSignature(is, null, null, refs, signer, key, false, os);
	}

	@Override
	public void addSignXML(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, OutputStream os, ReferenceDataSource... refs) throws IOException, UniTSTException, UniXAdESException, PKIException {
		// External data for the named signature comes from the given sources.
		addSignature(is, signatureId, null, refs, signer, key, false, os);
	}

	@Override
	public void addSignBinary(InputStream is, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniTSTException, UniXAdESException, PKIException {
		// addSignBinary overloads take the same path as addSignXML, because references are copied
		// whatever kind of data they point to.
		addSignature(is, null, null, null, signer, key, false, os);
	}

	@Override
	public void addSignBinary(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniTSTException, UniXAdESException, PKIException {
		// Parallel to the named signature, with no external data supplied.
		addSignature(is, signatureId, null, null, signer, key, false, os);
	}

	@Override
	public void addSignBinary(InputStream is, InputStream content, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniTSTException, UniXAdESException, PKIException {
		// The content stream serves every external reference of the first signature.
		addSignature(is, null, content, null, signer, key, false, os);
	}

	@Override
	public void addSignBinary(InputStream is, X509Certificate signer, PrivateKey key, OutputStream os, ReferenceDataSource... refs) throws IOException, UniTSTException, UniXAdESException, PKIException {
		// External data for the first signature comes from the given sources.
		addSignature(is, null, null, refs, signer, key, false, os);
	}

	@Override
	public void addSignBinary(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, OutputStream os, ReferenceDataSource... refs) throws IOException, UniTSTException, UniXAdESException, PKIException {
		// External data for the named signature comes from the given sources.
		addSignature(is, signatureId, null, refs, signer, key, false, os);
	}

	@Override
	public void addSignXMLQualified(InputStream is, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniCertificateStoreManagerException, UniXAdESException, PKIException {
		// Qualified parallel signature to the first signature.
		addSignature(is, null, null, null, signer, key, true, os);
	}

	@Override
	public void addSignXMLQualified(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniCertificateStoreManagerException, UniXAdESException, PKIException {
		// Qualified parallel signature to the named signature.
		addSignature(is, signatureId, null, null, signer, key, true, os);
	}

	@Override
	public void addSignXMLQualified(InputStream is, InputStream content, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniCertificateStoreManagerException, UniXAdESException, PKIException {
		// Qualified parallel signature; the content stream serves every external reference.
		addSignature(is, null, content, null, signer, key, true, os);
	}

	@Override
	public void addSignXMLQualified(InputStream is, X509Certificate signer, PrivateKey key, OutputStream os, ReferenceDataSource... refs) throws IOException, UniTSTException, UniXAdESException, PKIException {
		// Qualified parallel signature to the first signature, with data sources.
		addSignature(is, null, null, refs, signer, key, true, os);
	}

	@Override
	public void addSignXMLQualified(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, OutputStream os, ReferenceDataSource... refs) throws IOException, UniTSTException, UniXAdESException, PKIException {
		// Qualified parallel signature to the named signature, with data sources.
		addSignature(is, signatureId, null, refs, signer, key, true, os);
	}

	@Override
	public void addSignBinaryQualified(InputStream is, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniCertificateStoreManagerException, UniXAdESException, PKIException {
		// Qualified parallel signature to the first signature; same path as the XML variant.
		addSignature(is, null, null, null, signer, key, true, os);
	}

	@Override
	public void addSignBinaryQualified(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniCertificateStoreManagerException, UniXAdESException, PKIException {
		// Qualified parallel signature to the named signature.
		addSignature(is, signatureId, null, null, signer, key, true, os);
	}

	@Override
	public void addSignBinaryQualified(InputStream is, InputStream content, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniCertificateStoreManagerException, UniXAdESException, PKIException {
		// Qualified parallel signature; the content stream serves every external reference.
		addSignature(is, null, content, null, signer, key, true, os);
	}

	@Override
	public void addSignBinaryQualified(InputStream is, X509Certificate signer, PrivateKey key, OutputStream os, ReferenceDataSource... refs) throws IOException, UniTSTException, UniXAdESException, PKIException {
		// Qualified parallel signature to the first signature, with data sources.
		addSignature(is, null, null, refs, signer, key, true, os);
	}

	@Override
	public void addSignBinaryQualified(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, OutputStream os, ReferenceDataSource... refs) throws IOException, UniTSTException, UniXAdESException, PKIException {
		// Qualified parallel signature to the named signature, with data sources.
		addSignature(is, signatureId, null, refs, signer, key, true, os);
	}

	@Override
	public void counterSign(InputStream is, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniTSTException, UniXAdESException, PKIException {
		// Countersigns the only top-level signature; fails when there are several.
		counterSignature(is, null, signer, key, false, os);
	}

	@Override
	public void counterSign(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniTSTException, UniXAdESException, PKIException {
		// Countersigns the signature with the given Id.
		counterSignature(is, signatureId, signer, key, false, os);
	}

	@Override
	public void counterSignQualified(InputStream is, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniCertificateStoreManagerException, UniXAdESException, PKIException {
		// Qualified countersignature of the only top-level signature.
		counterSignature(is, null, signer, key, true, os);
	}

	@Override
	public void counterSignQualified(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniCertificateStoreManagerException, UniXAdESException, PKIException {
		// Qualified countersignature of the signature with the given Id.
		counterSignature(is, signatureId, signer, key, true, os);
	}

	// ------------------------------------------------------------------ przeciążenia: walidacja

	@Override
	public void validate(InputStream is, ReferenceDataSource... refsData) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// Validates every signature, with external data from the given sources.
		doValidate(verifyProperties, null, null, is, null, refsData);
	}

	@Override
	public void validate(String id, InputStream is, ReferenceDataSource... refsData) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// Validates only the signature with this Id.
		doValidate(verifyProperties, id, null, is, null, refsData);
	}

	@Override
	public void validate(VerifyProperties verifyProps, String id, InputStream is, ReferenceDataSource... refsData) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// The given properties apply to this call only; the instance properties stay unchanged.
		doValidate(verifyProps, id, null, is, null, refsData);
	}

	@Override
	public void validate(InputStream is, String id, ReferenceDataSource... refsData) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// The text after the stream is a signature Id when the document holds one with it, and
		// otherwise the base directory for relative URIs.
		doValidate(verifyProperties, null, id, is, null, refsData);
	}

	@Override
	public void validate(String id, InputStream is, String objectId, ReferenceDataSource... refsData) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// With an explicit Id, objectId takes the idOrDir position and is therefore treated as the
		// base directory.
		doValidate(verifyProperties, id, objectId, is, null, refsData);
	}

	@Override
	public void validate(InputStream is) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// Validates every signature with no external data.
		doValidate(verifyProperties, null, null, is, null);
	}

	@Override
	public void validate(VerifyProperties verifyProps, InputStream is) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// Validates every signature with the given properties, for this call only.
		doValidate(verifyProps, null, null, is, null);
	}

	@Override
	public void validate(String signatureId, InputStream is) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// Validates only the signature with this Id.
		doValidate(verifyProperties, signatureId, null, is, null);
	}

	@Override
	public void validate(InputStream is, String signatureId) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// The second parameter is a signature Id when found in the document, otherwise the base
		// directory.
		doValidate(verifyProperties, null, signatureId, is, null);
	}

	@Override
	public void validate(InputStream is, InputStream content) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// Validates every signature, with the content serving external references.
		doValidate(verifyProperties, null, null, is, content);
	}

	@Override
	public void validate(InputStream is, InputStream content, String signatureId) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// The trailing text is a signature Id when found in the document, otherwise the base
		// directory.
		doValidate(verifyProperties, null, signatureId, is, content);
	}

	@Override
	public void validate(String signatureId, InputStream is, String objectId) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// With an explicit Id, objectId is treated as the base directory.
		doValidate(verifyProperties, signatureId, objectId, is, null);
	}

	@Override
	public void validate(String signatureId, InputStream is, InputStream content) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// Validates the named signature against the given content.
		doValidate(verifyProperties, signatureId, null, is, content);
	}

	@Override
	public void validate(String signatureId, InputStream is, InputStream content, String objectId) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// Named signature and content; objectId is treated as the base directory.
		doValidate(verifyProperties, signatureId, objectId, is, content);
	}

	// ------------------------------------------------------------------ przeciążenia: weryfikacja

	@Override
	public void verify(InputStream is, ValidationDataFormat contentFormat, OutputStream os, ReferenceDataSource... refsDataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// Verifies every signature and extends each to contentFormat; the document is written even
		// when nothing was added.
		doVerify(null, null, is, null, contentFormat, os, false, refsDataSources);
	}

	@Override
	public void verify(String id, InputStream is, ValidationDataFormat contentFormat, OutputStream os, ReferenceDataSource... refsDataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// Verifies and extends only the signature with this Id.
		doVerify(id, null, is, null, contentFormat, os, false, refsDataSources);
	}

	@Override
	public void verify(InputStream is, String id, ValidationDataFormat contentFormat, OutputStream os, ReferenceDataSource... refsDataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// The text after the stream is a signature Id when found in the document, otherwise the
		// base directory.
		doVerify(null, id, is, null, contentFormat, os, false, refsDataSources);
	}

	@Override
	public void verifyQualified(InputStream is, ValidationDataFormat contentFormat, OutputStream os, ReferenceDataSource... refsDataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// The qualified flag is handed to the verifier; extension works as in verify.
		doVerify(null, null, is, null, contentFormat, os, true, refsDataSources);
	}

	@Override
	public void verifyQualified(String id, InputStream is, ValidationDataFormat contentFormat, OutputStream os, ReferenceDataSource... refsDataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// Qualified verification of the named signature.
		doVerify(id, null, is, null, contentFormat, os, true, refsDataSources);
	}

	@Override
	public void verifyQualified(InputStream is, String id, ValidationDataFormat contentFormat, OutputStream os, ReferenceDataSource... refsDataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// Qualified verification; the text is an Id when found, otherwise the base directory.
		doVerify(null, id, is, null, contentFormat, os, true, refsDataSources);
	}

	@Override
	public void verify(InputStream is, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// Verifies every signature, with no external data supplied.
		doVerify(null, null, is, null, contentFormat, os, false);
	}

	@Override
	public void verify(String signatureId, InputStream is, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// Verifies only the named signature.
		doVerify(signatureId, null, is, null, contentFormat, os, false);
	}

	@Override
	public void verify(InputStream is, String signatureId, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// The text is a signature Id when found in the document, otherwise the base directory.
		doVerify(null, signatureId, is, null, contentFormat, os, false);
	}

	@Override
	public void verify(String signatureId, InputStream is, String objectId, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// With an explicit Id, objectId takes the idOrDir position and is treated as the base
		// directory.
		doVerify(signatureId, objectId, is, null, contentFormat, os, false);
	}

	@Override
	public void verify(InputStream is, InputStream content, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// The content stream serves external references of every signature.
		doVerify(null, null, is, content, contentFormat, os, false);
	}

	@Override
	public void verify(String signatureId, InputStream is, InputStream content, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// Named signature verified against the given content.
		doVerify(signatureId, null, is, content, contentFormat, os, false);
	}

	@Override
	public void verify(InputStream is, InputStream content, String objectId, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// Content plus a text that is an Id when found, otherwise the base directory.
		doVerify(null, objectId, is, content, contentFormat, os, false);
	}

	@Override
	public void verifyQualified(InputStream is, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// Qualified verification of every signature.
		doVerify(null, null, is, null, contentFormat, os, true);
	}

	@Override
	public void verifyQualified(String signatureId, InputStream is, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// Qualified verification of the named signature.
		doVerify(signatureId, null, is, null, contentFormat, os, true);
	}

	@Override
	public void verifyQualified(InputStream is, String signatureId, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// Qualified verification; the text is an Id when found, otherwise the base directory.
		doVerify(null, signatureId, is, null, contentFormat, os, true);
	}

	@Override
	public void verifyQualified(String signatureId, InputStream is, String objectId, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// Qualified verification; with an explicit Id, objectId is treated as the base directory.
		doVerify(signatureId, objectId, is, null, contentFormat, os, true);
	}

	@Override
	public void verifyQualified(InputStream is, InputStream content, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// Qualified verification of every signature against the given content.
		doVerify(null, null, is, content, contentFormat, os, true);
	}

	@Override
	public void verifyQualified(String signatureId, InputStream is, InputStream content, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// Qualified verification of the named signature against the given content.
		doVerify(signatureId, null, is, content, contentFormat, os, true);
	}

	@Override
	public void verifyQualified(InputStream is, InputStream content, String objectId, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		// Qualified verification with content; the text is an Id when found, otherwise the base
		// directory.
		doVerify(null, objectId, is, content, contentFormat, os, true);
	}
}
