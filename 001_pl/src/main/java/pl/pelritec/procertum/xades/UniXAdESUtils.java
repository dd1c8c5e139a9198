/*
 * Provides static helpers over the XAdES signatures of a DOM document: wrapping parsed signatures
 * as SignatureInfo, writing the signed content of the first signature, classifying data references
 * as local or enveloping, and checking qualifying-property elements against the two support
 * checkers. Both getSignatures and getContent start from SignatureUtil.parseSignatures and turn
 * MarshalException and related library failures into PKIException with code EXTERNAL_EXCEPTION.
 * getContent uses singleDataReference to choose between writing the document without signatures
 * and writing a referenced object. The class keeps no state besides constants and a logger.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.XAdESSignature;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.transform.TransformerException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.DOMUtil;
import pl.pelritec.procertum.util.SignatureAttributeSupportException;

/**
 * Pomocnicze operacje na podpisach XAdES dla interfejsu użytkownika i weryfikatora.
 */
public class UniXAdESUtils {

	private static final Logger logger = LogManager.getLogger(UniXAdESUtils.class);

	private static final String DS_NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";
	/**
	 * Type URI of a reference to SignedProperties; such references are skipped when looking for
	 * the data reference.
	 */
	private static final String SIGNED_PROPERTIES_TYPE = "http://uri.etsi.org/01903#SignedProperties";

	/**
	 * Private constructor, since only static members are meant to be used.
	 */
	private UniXAdESUtils() {
	}

	/** Lista podpisów XAdES dokumentu (kontrasygnaty są dostępne z opisu podpisu nadrzędnego). */
	public static List<SignatureInfo> getSignatures(Document document) throws PKIException {
		List<SignatureInfo> result = new ArrayList<SignatureInfo>();
		try {
			for (XAdESSignature signature : SignatureUtil.parseSignatures(document, true)) {
				result.add(new XAdESSignatureInfo(signature));
			}
		} catch (MarshalException | IOException e) {
			// The exception class name goes into the error as its parameter.
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		return result;
	}

	/**
	 * Zapisuje treść podpisaną pierwszego podpisu dokumentu: zawartość elementu ds:Object (podpis
	 * otaczający) albo dokument bez podpisów (podpis otoczony).
	 */
	public static void getContent(Document document, OutputStream os) throws IOException, PKIException {
		try {
			List<XAdESSignature> signatures = SignatureUtil.parseSignatures(document, true);
			if (signatures.isEmpty()) {
				// Thrown as IllegalArgumentException, which the catch below does not convert into
				// PKIException.
				throw new IllegalArgumentException("Dokument nie zawiera podpisu XAdES");
			}
			// Only the first signature is used; any further signatures are ignored.
			XAdESSignature signature = signatures.get(0);
			Reference dataReference = singleDataReference(signature);
			// An empty URI means the whole document is signed. A null reference (zero or several
			// data references) takes the else branch.
			if (dataReference != null && "".equals(dataReference.getURI())) {
				logger.debug("Zapis dokumentu podpisu otoczonego bez elementów Signature");
				// A deep copy is made so that removing Signature elements leaves the caller's
				// document unchanged.
				Document copy = (Document) document.cloneNode(true);
				for (Element signatureElement : DOMUtil.getElement(copy.getDocumentElement(), DS_NAMESPACE, "Signature", null)) {
					signatureElement.getParentNode().removeChild(signatureElement);
				}
				DOMUtil.serializeNodeToStream(copy, os);
			} else {
				// Passes the reference Id, not its URI, or null when no single data reference
				// exists.
				SignatureUtil.writeReferencedObject(document, signature, dataReference == null ? null : dataReference.getId(), os);
			}
		} catch (MarshalException | TransformerException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/** Jedyna referencja podpisu do danych (bez referencji do SignedProperties i deklaracji podpisującego) albo null. */
	static Reference singleDataReference(XAdESSignature signature) {
		// Stays null when every reference is SignedProperties or a signers declaration.
		Reference found = null;
		for (Object next : signature.getSignedInfo().getReferences()) {
			Reference reference = (Reference) next;
			if (!SIGNED_PROPERTIES_TYPE.equals(reference.getType()) && !UniXAdESImpl.SIGNERS_DECLARATION_TYPE.equals(reference.getType())) {
				// A second data reference makes the result null. For example, [data,
				// SignedProperties] gives data, while [data1, data2, SignedProperties] gives null.
				if (found != null) {
					return null;
				}
				found = reference;
			}
		}
		return found;
	}

	/** Czy podpis ma referencje do danych lokalnych (w tym samym dokumencie). */
	public static boolean hasReferencesToLocalData(SignatureInfo signatureInfo) {
		for (SignedDataReference reference : signatureInfo.getSignedDataReferences()) {
			String uri = reference.getURI() == null ? null : reference.getURI().toString();
			if (uri != null && (uri.isEmpty() || uri.startsWith("#"))) {
				return true;
			}
		}
		return false;
	}

	/** Czy podpis ma referencję do danych w ds:Object (podpis otaczający). */
	public static boolean hasEnvelopingReference(SignatureInfo signatureInfo) {
		for (SignedDataReference reference : signatureInfo.getSignedDataReferences()) {
			if (isEnveloping(reference)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isEnveloping(SignedDataReference reference) {
		// Only fragment URIs count, so an empty URI is local in hasReferencesToLocalData but not
		// enveloping here.
		return reference.getURI() != null && reference.getURI().toString().startsWith("#");
	}

	/** Czy każdy podpis listy (niepustej) jest otaczający i ma jedną referencję do danych. */
	public static boolean isEnvelopingWithSingleReference(List<SignatureInfo> signatures) {
		// A null or empty list gives false rather than a vacuous true.
		if (signatures == null || signatures.isEmpty()) {
			return false;
		}
		for (SignatureInfo signature : signatures) {
			List<SignedDataReference> references = signature.getSignedDataReferences();
			// A signature with two data references, or one reference with an empty URI, makes the
			// whole result false.
			if (references.size() != 1 || !isEnveloping(references.get(0))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sprawdza, czy wszystkie właściwości kwalifikujące podpisu (elementy SignedSignatureProperties,
	 * UnsignedSignatureProperties, SignedDataObjectProperties i UnsignedDataObjectProperties) są
	 * obsługiwane.
	 */
	public static void checkAttrSupport(XAdESSignature signature, XAdESSignaturePropertiesSupport signatureSupport,
			XAdESDataObjectPropertiesSupport dataObjectSupport) throws SignatureAttributeSupportException {
		QualifyingProperties qualifyingProperties = signature.getQualifyingProperties();
		// Without qualifying properties there is nothing to check, so the method returns without
		// an exception.
		if (qualifyingProperties == null) {
			return;
		}
		Element qp = (Element) ((DOMStructure) qualifyingProperties).getNode();
		// Walks two levels: group elements such as SignedProperties, then property containers
		// inside them. Any other group/container pair is ignored.
		for (Element group : DOMUtil.getChildElements(qp)) {
			for (Element properties : DOMUtil.getChildElements(group)) {
				String[] names = childNames(properties);
				// Builds keys such as "SignedProperties/SignedSignatureProperties" from local
				// names, so namespace prefixes do not matter.
				String kind = group.getLocalName() + "/" + properties.getLocalName();
				if ("SignedProperties/SignedSignatureProperties".equals(kind)) {
					// The first check that throws SignatureAttributeSupportException stops the
					// scan.
					signatureSupport.checkSignedAttr(names);
				} else if ("UnsignedProperties/UnsignedSignatureProperties".equals(kind)) {
					signatureSupport.checkUnsignedAttr(names);
				} else if ("SignedProperties/SignedDataObjectProperties".equals(kind)) {
					dataObjectSupport.checkSignedAttr(names);
				} else if ("UnsignedProperties/UnsignedDataObjectProperties".equals(kind)) {
					dataObjectSupport.checkUnsignedAttr(names);
				}
			}
		}
	}

	private static String[] childNames(Element parent) {
		List<Element> children = DOMUtil.getChildElements(parent);
		String[] names = new String[children.size()];
		for (int i = 0; i < names.length; i++) {
			// Uses local names only, so element namespaces are not compared.
			names[i] = children.get(i).getLocalName();
		}
		return names;
	}
}
