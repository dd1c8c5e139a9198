/*
 * Turns the qualifying properties of a XAdES signature and the attributes of a CAdES signer into
 * Property rows for a viewer. XAdES elements are walked as DOM children in document order. Signing
 * certificates, signing time, time-stamps, certificate values and counter-signatures get their own
 * formatting, and any other element falls back to an indented text dump. CAdES attribute values
 * are re-encoded to DER, parsed with Bouncy Castle and formatted by OID. A failing element or
 * value becomes an error row while the others are still parsed. Both formats share timeStampRow
 * and certificatesRow, which attach the OID and payload the viewer needs to open a token or a
 * certificate list.
 */
package pl.pelritec.procertum.dialogs;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.SignerInfo;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.CertIDV2;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.XAdESSignature;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.datatype.DatatypeFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;

/**
 * Turns the signed and unsigned properties of a XAdES signature, and the signed and unsigned
 * attributes of a CAdES signer, into table rows. Each row has a short value and a multi-line
 * extended value. Time-stamp token rows carry the token (its encoding as the value, in hex, and
 * as the byte value) and the time-stamp token OID; certificate-values rows carry the certificates
 * and the certificate-values OID, so that the viewer can open them.
 */
public class SignaturePropertiesParser {
	private static final Logger logger = LogManager.getLogger(SignaturePropertiesParser.class);
	/**
	 * The pattern ends in Z, a numeric zone offset such as +0100. DateFormatUtils.format renders
	 * in the JVM's default time zone.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";
	private static final String NL = "\n";

	/**
	 * Display names come from keys of the form "xades.<local name>" and "attr.<dotted OID>"; a
	 * missing key falls back to the raw name.
	 */
	private final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

	// ---------------------------------------------------------------- XAdES

	/** Rows of SignedSignatureProperties and SignedDataObjectProperties; empty without a signature. */
	public List<Property> parseXAdESSignedProperties(XAdESSignature signature) {
		List<Property> rows = new ArrayList<>();
		// A null signature, missing qualifying properties or missing signed properties all give an
		// empty list.
		QualifyingProperties qp = signature == null ? null : signature.getQualifyingProperties();
		if (qp == null || qp.getSignedProperties() == null) {
			return rows;
		}
		SignedSignatureProperties ssp = qp.getSignedProperties().getSignedSignatureProperties();
		if (ssp != null) {
			for (Element child : children(ssp)) {
				String name = child.getLocalName();
				try {
					if ("SigningCertificate".equals(name)) {
						// Both signing-certificate versions are read through the typed XAdES API
						// rather than the DOM, so their CertIDs can be described.
						rows.add(signingCertificate(name, certIdDescriptions(ssp.getSigningCertificate().getCertIDs())));
					} else if ("SigningCertificateV2".equals(name)) {
						rows.add(signingCertificate(name, certIdDescriptions(ssp.getSigningCertificateV2().getCertIDs())));
					} else if ("SigningTime".equals(name)) {
						// The xsd:dateTime text, with its own offset, becomes a Date and is
						// reformatted with DATE_FORMAT in the default zone.
						Date date = DatatypeFactory.newInstance().newXMLGregorianCalendar(child.getTextContent().trim()).toGregorianCalendar().getTime();
						rows.add(new Property(xadesName(name), DateFormatUtils.format(date, DATE_FORMAT)));
					} else {
						rows.add(domProperty(child));
					}
				} catch (Exception e) {
					// One unreadable child becomes an error row, and the loop continues with the
					// next child.
					rows.add(errorRow(xadesName(name), e));
				}
			}
		}
		if (qp.getSignedProperties().getSignedDataObjectProperties() != null) {
			for (Element child : children(qp.getSignedProperties().getSignedDataObjectProperties())) {
				// Data object time-stamps, such as AllDataObjectsTimeStamp, become token rows;
				// other data object properties are dumped as text.
				Property timeStamp = timeStamp(child);
				rows.add(timeStamp != null ? timeStamp : domProperty(child));
			}
		}
		return rows;
	}

	/** Rows of UnsignedSignatureProperties; empty when the signature has none. */
	public List<Property> parseXAdESUnsignedProperties(XAdESSignature signature) {
		List<Property> rows = new ArrayList<>();
		QualifyingProperties qp = signature == null ? null : signature.getQualifyingProperties();
		// Each of the three levels may be absent, and any missing level gives an empty list.
		if (qp == null || qp.getUnsignedProperties() == null || qp.getUnsignedProperties().getUnsignedSignatureProperties() == null) {
			return rows;
		}
		for (Element child : children(qp.getUnsignedProperties().getUnsignedSignatureProperties())) {
			String name = child.getLocalName();
			try {
				// The time-stamp check comes first, so any element whose name ends in TimeStamp is
				// handled before the name checks below.
				Property timeStamp = timeStamp(child);
				if (timeStamp != null) {
					rows.add(timeStamp);
				} else if ("CertificateValues".equals(name)) {
					List<X509Certificate> certs = new ArrayList<>();
					for (Element value : children(child)) {
						if ("EncapsulatedX509Certificate".equals(value.getLocalName())) {
							// The MIME decoder tolerates the line breaks that wrap long base64
							// text. Children other than EncapsulatedX509Certificate are ignored.
							certs.add(certificate(Base64.getMimeDecoder().decode(value.getTextContent().trim())));
						}
					}
					// If one certificate fails to parse, the whole CertificateValues element
					// becomes an error row.
					rows.add(certificatesRow(xadesName(name), certs));
				} else if ("CounterSignature".equals(name)) {
					// Only the first child element is read. DOM getAttribute returns an empty
					// string when Id is absent, so both values can be empty.
					Element sig = children(child).isEmpty() ? null : children(child).get(0);
					String id = sig == null ? "" : sig.getAttribute("Id");
					rows.add(new Property(xadesName(name), id, id));
				} else {
					rows.add(domProperty(child));
				}
			} catch (Exception e) {
				rows.add(errorRow(xadesName(name), e));
			}
		}
		return rows;
	}

	private Property signingCertificate(String name, List<String> descriptions) {
		// The short value is the first line of the first description. The extended value joins all
		// descriptions with no separator added.
		return new Property(xadesName(name), descriptions.isEmpty() ? "" : firstLine(descriptions.get(0)), String.join("", descriptions));
	}

	private List<String> certIdDescriptions(List<?> certIds) {
		List<String> descriptions = new ArrayList<>();
		for (Object certId : certIds) {
			// Any CertID that is not a CertIDV2 is cast to CertID. Numbering starts at 1 and
			// follows list order.
			CertIdDetails details = certId instanceof CertIDV2 ? new CertIdDetails((CertIDV2) certId) : new CertIdDetails((CertID) certId);
			descriptions.add(details.describe(descriptions.size() + 1, bundle));
		}
		return descriptions;
	}

	/** A XAdES time-stamp property as a row carrying its token, or null for any other element. */
	private Property timeStamp(Element element) {
		// Matches by suffix, so SignatureTimeStamp, AllDataObjectsTimeStamp and similar all count
		// as time-stamps.
		if (!element.getLocalName().endsWith("TimeStamp")) {
			return null;
		}
		String name = xadesName(element.getLocalName());
		// Only the first EncapsulatedTimeStamp child is used; its decoding errors become an error
		// row rather than propagating.
		for (Element child : children(element)) {
			if ("EncapsulatedTimeStamp".equals(child.getLocalName())) {
				try {
					return timeStampRow(name, Base64.getMimeDecoder().decode(child.getTextContent().trim()));
				} catch (Exception e) {
					return errorRow(name, e);
				}
			}
		}
		// A time-stamp element without an encapsulated token falls back to the text dump.
		return domProperty(element);
	}

	/** Leaf elements as "Name: text" lines (attributes when there is no text), nested ones indented. */
	private Property domProperty(Element element) {
		StringBuilder lines = new StringBuilder();
		describe(element, "", lines);
		String text = lines.toString();
		String first = firstLine(text);
		// For example, a first line "Identifier: urn:x" gives the short value "urn:x". A header
		// line such as "Foo:" has no ": " after trimming, so it is kept whole.
		return new Property(xadesName(element.getLocalName()), first.contains(": ") ? StringUtils.substringAfter(first, ": ") : first, text);
	}

	private static void describe(Element element, String indent, StringBuilder out) {
		for (Element child : children(element)) {
			// A child with no element children is a leaf and is printed on one line.
			if (children(child).isEmpty()) {
				String text = child.getTextContent().trim();
				// When a leaf has no text, its attributes are listed instead, e.g. Algorithm=X,
				// with further pairs separated by spaces.
				if (text.isEmpty()) {
					NamedNodeMap attributes = child.getAttributes();
					for (int i = 0; i < attributes.getLength(); i++) {
						text += (i > 0 ? " " : "") + attributes.item(i).getNodeName() + "=" + attributes.item(i).getNodeValue();
					}
				}
				out.append(indent).append(child.getLocalName()).append(": ").append(text).append(NL);
			} else {
				out.append(indent).append(child.getLocalName()).append(':').append(NL);
				// Each nesting level adds two spaces of indent.
				describe(child, indent + "  ", out);
			}
		}
	}

	/** Child elements of a DOM node or of a DOM-backed XAdES structure. */
	private static List<Element> children(Object structure) {
		// Any non-Node argument is cast to DOMStructure. Text, comment and other non-element nodes
		// are skipped.
		Node node = structure instanceof Node ? (Node) structure : ((DOMStructure) structure).getNode();
		List<Element> children = new ArrayList<>();
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				children.add((Element) n);
			}
		}
		return children;
	}

	private String xadesName(String localName) {
		String key = "xades." + localName;
		return bundle.containsKey(key) ? bundle.getString(key) : localName;
	}

	// ---------------------------------------------------------------- CAdES

	public List<Property> parseCAdESSignedProperties(SignerInfo signerInfo) {
		// A null signer gives an empty list.
		return attributes(signerInfo == null ? null : signerInfo.getSignedAttributes());
	}

	public List<Property> parseCAdESUnsignedProperties(SignerInfo signerInfo) {
		return attributes(signerInfo == null ? null : signerInfo.getUnsignedAttributes());
	}

	private List<Property> attributes(Attribute[] attributes) {
		List<Property> rows = new ArrayList<>();
		if (attributes == null) {
			return rows;
		}
		for (Attribute attribute : attributes) {
			ObjectID oid = attribute.getType();
			String key = "attr." + oid.getID();
			// If there is no bundle key, the name comes from IAIK's OID registry.
			String name = bundle.containsKey(key) ? bundle.getString(key) : oid.getName();
			// Each value of a multi-valued attribute becomes its own row, and errors are caught
			// per value.
			for (iaik.asn1.ASN1Object value : attribute.getValue()) {
				try {
					// The IAIK value is re-encoded to DER and parsed by Bouncy Castle, so the
					// typed Bouncy Castle classes below can read it.
					rows.add(attribute(oid, name, ASN1Primitive.fromByteArray(DerCoder.encode(value))));
				} catch (Exception e) {
					rows.add(errorRow(name, e));
				}
			}
		}
		return rows;
	}

	private Property attribute(ObjectID oid, String name, ASN1Primitive value) throws Exception {
		String id = oid.getID();
		// Time-stamp tokens and certificate values return early, as rows carrying their payload
		// for the viewer.
		if (pl.pelritec.procertum.ObjectID.timeStampToken.getID().equals(id)) {
			return timeStampRow(name, value.getEncoded());
		} else if (pl.pelritec.procertum.ObjectID.id_aa_ets_certValues.getID().equals(id)) {
			List<X509Certificate> certs = new ArrayList<>();
			// Each element of the sequence is parsed as one certificate.
			for (ASN1Encodable cert : ASN1Sequence.getInstance(value)) {
				certs.add(certificate(cert.toASN1Primitive().getEncoded()));
			}
			return certificatesRow(name, certs);
		}
		// The first line becomes the short value, and all lines joined by NL form the extended
		// value.
		List<String> lines = new ArrayList<>();
		if (iaik.asn1.ObjectID.messageDigest.getID().equals(id)) {
			lines.add(hex(ASN1OctetString.getInstance(value).getOctets()));
		} else if (iaik.asn1.ObjectID.signingTime.getID().equals(id)) {
			lines.add(DateFormatUtils.format(Time.getInstance(value).getDate(), DATE_FORMAT));
		} else if (iaik.asn1.ObjectID.contentType.getID().equals(id)) {
			// The content type OID is shown by its IAIK name.
			lines.add(new ObjectID(ASN1ObjectIdentifier.getInstance(value).getId()).getName());
		} else if (iaik.asn1.ObjectID.signingCertificate.getID().equals(id)) {
			for (ESSCertID certId : SigningCertificate.getInstance(value).getCerts()) {
				// Version 1 certificate IDs hold only a SHA-1 hash; version 2 states its hash
				// algorithm by OID.
				lines.add("SHA-1: " + hex(certId.getCertHash()));
				lines.addAll(issuerSerial(certId.getIssuerSerial()));
			}
		} else if (iaik.asn1.ObjectID.signingCertificateV2.getID().equals(id)) {
			for (ESSCertIDv2 certId : SigningCertificateV2.getInstance(value).getCerts()) {
				lines.add(bundle.getString("Algorytm skrótu") + ": " + certId.getHashAlgorithm().getAlgorithm().getId());
				lines.add(bundle.getString("Skrót") + ": " + hex(certId.getCertHash()));
				lines.addAll(issuerSerial(certId.getIssuerSerial()));
			}
		} else if (pl.pelritec.procertum.ObjectID.policyId.getID().equals(id)) {
			SignaturePolicyIdentifier policy = SignaturePolicyIdentifier.getInstance(value);
			// An implied policy shows a message; an explicit one shows the policy OID.
			lines.add(policy.isSignaturePolicyImplied() ? bundle.getString("attr.policyImplied") : policy.getSignaturePolicyId().getSigPolicyId().getId());
		} else if (iaik.asn1.ObjectID.countersignature.getID().equals(id)) {
			org.bouncycastle.asn1.cms.SignerInfo counter = org.bouncycastle.asn1.cms.SignerInfo.getInstance(value);
			// In CMS, a tagged signer identifier is a subject key identifier, shown as hex octets.
			// An untagged one is an issuer and serial number.
			if (counter.getSID().isTagged()) {
				lines.add(hex(ASN1OctetString.getInstance(counter.getSID().getId()).getOctets()));
			} else {
				IssuerAndSerialNumber ias = IssuerAndSerialNumber.getInstance(counter.getSID().getId());
				lines.add(bundle.getString("Wystawca") + ": " + ias.getName());
				lines.add(bundle.getString("Numer seryjny") + ": " + CertificateInfoUtil.getBigIntegerHexString(ias.getSerialNumber().getValue()));
			}
		} else {
			// Unrecognised attributes are shown as a Bouncy Castle ASN.1 dump.
			lines.add(ASN1Dump.dumpAsString(value).trim());
		}
		// A signing-certificate attribute with no entries leaves lines empty, so get(0) throws and
		// the caller records an error row.
		return new Property(name, lines.get(0), String.join(NL, lines));
	}

	private List<String> issuerSerial(IssuerSerial issuerSerial) {
		List<String> lines = new ArrayList<>();
		if (issuerSerial != null) {
			// Only the first general name of the issuer is shown.
			lines.add(bundle.getString("Wystawca") + ": " + issuerSerial.getIssuer().getNames()[0].getName());
			BigInteger serial = issuerSerial.getSerial().getValue();
			lines.add(bundle.getString("Numer seryjny") + ": " + CertificateInfoUtil.getBigIntegerHexString(serial));
		}
		return lines;
	}

	// ---------------------------------------------------------------- rows

	/** The token's encoding in hex as the value (the viewer spaces it), its time as the extended value. */
	private Property timeStampRow(String name, byte[] token) throws Exception {
		// The token is parsed only to read its generation time; bytes that are not a valid token
		// throw to the caller, which makes an error row.
		Date time = new TimeStampToken(new CMSSignedData(token)).getTimeStampInfo().getGenTime();
		// The short value is the whole token in uppercase hex, and the extended value is its time.
		// The time-stamp token OID and the raw bytes let the viewer open the token.
		return new Property(name, HexUtil.bytesToHex(token).toUpperCase(), bundle.getString("Czas") + ": " + DateFormatUtils.format(time, DATE_FORMAT),
				Property.FIELD, pl.pelritec.procertum.ObjectID.timeStampToken, null, token);
	}

	private Property certificatesRow(String name, List<X509Certificate> certs) {
		StringBuilder subjects = new StringBuilder();
		for (X509Certificate cert : certs) {
			subjects.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert)).append(NL);
		}
		// The short value is the count, e.g. "3" for three certificates. The extended value has
		// one subject and serial line per certificate.
		return new Property(name, String.valueOf(certs.size()), subjects.toString(), Property.FIELD,
				pl.pelritec.procertum.ObjectID.id_aa_ets_certValues, certs, null);
	}

	private Property errorRow(String name, Exception e) {
		logger.error("Błąd podczas odczytu atrybutu " + name, e);
		// The row shows a generic localized message; the exception details go only to the log.
		return new Property(name, bundle.getString("Błąd podczas odczytu atrybutu"));
	}

	private static X509Certificate certificate(byte[] encoded) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
	}

	private static String hex(byte[] bytes) {
		return pl.pelritec.procertum.util.StringUtils.addSpaces(HexUtil.bytesToHex(bytes), 2);
	}

	private static String firstLine(String text) {
		// The text is trimmed first, so leading blank lines do not produce an empty first line.
		return StringUtils.substringBefore(text.trim(), NL);
	}
}
