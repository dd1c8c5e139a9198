/*
 * Turns an X509Certificate into Property rows: one builder per basic field, plus
 * getExtensionsProperties with one row per extension. All labels come from the shared Messages
 * bundle. A row carries a short value for the table and an extended value, usually the same parts
 * joined by newlines instead of commas. describeExtension decodes the known extensions with
 * BouncyCastle, two more through IAIK V3Extension classes, and shows any other as an ASN.1 dump.
 */
package pl.pelritec.procertum.dialogs;

import iaik.asn1.DerCoder;
import iaik.x509.V3Extension;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.StringUtils;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.x509.extensions.ms.ApplicationPolicies;
import pl.pelritec.procertum.x509.extensions.ms.CertificateTemplate;

/**
 * Rows describing the fields and extensions of a certificate. The extended value (shown under the
 * table) puts each part of a field on its own line.
 */
public final class CertificateInfoHelpers {
	private static final Logger logger = LogManager.getLogger(CertificateInfoHelpers.class);
	/**
	 * Shared by all builders for their labels; a missing key throws MissingResourceException.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
	/**
	 * Z prints the numeric zone offset, such as +0100.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";
	/**
	 * The index equals the bit number in the KeyUsage BIT STRING, so the order of names must
	 * follow that definition.
	 */
	private static final String[] KEY_USAGE_BITS = { "digitalSignature", "nonRepudiation", "keyEncipherment",
			"dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

	private CertificateInfoHelpers() {
	}

	public static Property getVersionProperty(X509Certificate cert) {
		// getVersion is 1-based, so a v3 certificate shows as V3.
		return new Property(bundle.getString("certPropVer"), "V" + cert.getVersion(), Property.FIELD);
	}

	public static Property getSerialNumberProperty(X509Certificate cert) {
		return new Property(bundle.getString("certPropSerial"), CertificateInfoUtil.getSerialNumberString(cert), Property.FIELD);
	}

	public static Property getSigAlgProperty(X509Certificate cert) {
		// The table shows only the algorithm name; the extended value adds its OID.
		return new Property(bundle.getString("sigAlg"), cert.getSigAlgName(), cert.getSigAlgName() + "\nOID: " + cert.getSigAlgOID());
	}

	public static Property getIssuerProperty(X509Certificate cert) {
		return nameProperty(bundle.getString("Wystawca"), cert.getIssuerX500Principal());
	}

	public static Property getSubjectProperty(X509Certificate cert) {
		return nameProperty(bundle.getString("certPropSubject"), cert.getSubjectX500Principal());
	}

	public static Property getValidNotBeforeProperty(X509Certificate cert) {
		return dateProperty(bundle.getString("certPropNotBefore"), cert.getNotBefore());
	}

	public static Property getValidNotAfterProperty(X509Certificate cert) {
		return dateProperty(bundle.getString("certPropNotAfter"), cert.getNotAfter());
	}

	/** Algorithm and key size as the value, the encoded key in hex as the extended value. */
	public static Property getPublicKeyProperty(X509Certificate cert) {
		PublicKey key = cert.getPublicKey();
		int bits = keySize(key);
		// A size of 0 from keySize drops the bracketed size, as it does for unknown key types.
		String value = key.getAlgorithm() + (bits > 0 ? " (" + bits + " " + bundle.getString("bitów") + ")" : "");
		String hex = StringUtils.addSpaces(HexUtil.bytesToHex(key.getEncoded()), 2);
		return new Property(bundle.getString("certPropPublicKey"), value, value + "\n\n" + hex);
	}

	/** SHA-1 of the public key bits (the usual key identifier), or null when it cannot be computed. */
	public static Property getPublicKeyHashProperty(X509Certificate cert) {
		try {
			// Hashes only the bit string contents of SubjectPublicKeyInfo, without the algorithm
			// identifier.
			byte[] keyBits = SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded()).getPublicKeyData().getBytes();
			String hex = StringUtils.addSpaces(HexUtil.bytesToHex(MessageDigest.getInstance("SHA-1").digest(keyBits)), 2);
			return new Property(bundle.getString("certPropPublicKeyHash"), hex, "SHA-1: " + hex);
		} catch (Exception e) {
			logger.error("Błąd obliczania skrótu klucza publicznego", e);
			// Callers must handle a null row.
			return null;
		}
	}

	/** One row per extension, in the certificate's order; critical ones are marked by their type. */
	public static Collection<Property> getExtensionsProperties(X509Certificate cert) {
		List<Property> properties = new ArrayList<>();
		Extensions extensions;
		try {
			// Parsed through BouncyCastle, so the extension OIDs keep the certificate's order.
			extensions = new JcaX509CertificateHolder(cert).getExtensions();
		} catch (CertificateEncodingException e) {
			logger.error("Błąd odczytu rozszerzeń certyfikatu", e);
			return properties;
		}
		// A certificate without extensions, such as a v1 certificate, yields an empty list.
		if (extensions == null) {
			return properties;
		}
		for (ASN1ObjectIdentifier oid : extensions.getExtensionOIDs()) {
			Extension extension = extensions.getExtension(oid);
			List<String> lines;
			try {
				// A failure in one extension only replaces its text with a localized error line;
				// the other extensions still get rows.
				lines = describeExtension(oid.getId(), extension.getParsedValue());
			} catch (Exception e) {
				logger.warn("Nie można odczytać rozszerzenia " + oid.getId(), e);
				lines = List.of(bundle.getString("Błąd podczas odczytu atrybutu"));
			}
			// Looks for the bundle key ext.<OID> and falls back to the dotted OID.
			String name = bundle.containsKey("ext." + oid.getId()) ? bundle.getString("ext." + oid.getId()) : oid.getId();
			int type = extension.isCritical() ? Property.CRITICAL_EXTENSION : Property.EXTENSION;
			// An extension that produced no lines shows an empty value.
			properties.add(new Property(name, String.join(", ", lines), String.join("\n", lines), type, null, null, null));
		}
		return properties;
	}

	/**
	 * Picks a decoder by OID string, each adding one line per part. Any decoding exception
	 * propagates to getExtensionsProperties, which turns it into an error line.
	 */
	private static List<String> describeExtension(String oid, ASN1Encodable value) throws Exception {
		List<String> lines = new ArrayList<>();
		if (Extension.keyUsage.getId().equals(oid)) {
			org.bouncycastle.asn1.ASN1BitString bits = org.bouncycastle.asn1.ASN1BitString.getInstance(value);
			byte[] bytes = bits.getBytes();
			for (int i = 0; i < KEY_USAGE_BITS.length; i++) {
				// DER bit strings start at the most significant bit, so bit i sits in byte i/8
				// under mask 0x80 >> (i%8). Example: a first byte of 0x86 sets bits 0, 5 and 6,
				// giving digitalSignature, keyCertSign and cRLSign. Bits past the last byte count
				// as clear.
				if (i / 8 < bytes.length && (bytes[i / 8] & (0x80 >> (i % 8))) != 0) {
					lines.add(KEY_USAGE_BITS[i]);
				}
			}
		} else if (Extension.extendedKeyUsage.getId().equals(oid)) {
			for (KeyPurposeId purpose : org.bouncycastle.asn1.x509.ExtendedKeyUsage.getInstance(value).getUsages()) {
				lines.add(purposeName(purpose));
			}
		} else if (Extension.basicConstraints.getId().equals(oid)) {
			BasicConstraints bc = BasicConstraints.getInstance(value);
			lines.add("CA: " + bundle.getString(bc.isCA() ? "tak" : "nie"));
			BigInteger pathLen = bc.getPathLenConstraint();
			// The pathLen line appears only when the constraint is present.
			if (pathLen != null) {
				lines.add("pathLen: " + pathLen);
			}
		} else if (Extension.subjectAlternativeName.getId().equals(oid) || Extension.issuerAlternativeName.getId().equals(oid)) {
			for (GeneralName name : GeneralNames.getInstance(value).getNames()) {
				lines.add(generalName(name));
			}
		} else if (Extension.certificatePolicies.getId().equals(oid)) {
			for (ASN1Encodable element : ASN1Sequence.getInstance(value)) {
				PolicyInformation policy = PolicyInformation.getInstance(element);
				lines.add(policy.getPolicyIdentifier().getId());
				ASN1Sequence qualifiers = policy.getPolicyQualifiers();
				for (int i = 0; qualifiers != null && i < qualifiers.size(); i++) {
					PolicyQualifierInfo qualifier = PolicyQualifierInfo.getInstance(qualifiers.getObjectAt(i));
					// An IA5String qualifier is taken as a CPS URI; any other is read as a
					// UserNotice, whose explicit text is optional and whose notice reference is
					// not shown.
					if (qualifier.getQualifier() instanceof DERIA5String) {
						lines.add("  CPS: " + qualifier.getQualifier());
					} else {
						UserNotice notice = UserNotice.getInstance(qualifier.getQualifier());
						if (notice.getExplicitText() != null) {
							lines.add("  " + notice.getExplicitText().getString());
						}
					}
				}
			}
		} else if (Extension.cRLDistributionPoints.getId().equals(oid)) {
			for (DistributionPoint point : CRLDistPoint.getInstance(value).getDistributionPoints()) {
				DistributionPointName dpName = point.getDistributionPoint();
				// Only full names are listed; relative names and points without a name add
				// nothing.
				if (dpName != null && dpName.getType() == DistributionPointName.FULL_NAME) {
					for (GeneralName name : GeneralNames.getInstance(dpName.getName()).getNames()) {
						lines.add(generalName(name));
					}
				}
			}
		} else if (Extension.authorityInfoAccess.getId().equals(oid)) {
			for (AccessDescription description : AuthorityInformationAccess.getInstance(value).getAccessDescriptions()) {
				// The two known access methods get short labels; any other keeps its OID.
				String method = AccessDescription.id_ad_ocsp.equals(description.getAccessMethod()) ? "OCSP"
						: AccessDescription.id_ad_caIssuers.equals(description.getAccessMethod()) ? "caIssuers"
						: description.getAccessMethod().getId();
				lines.add(method + ": " + generalName(description.getAccessLocation()));
			}
		} else if (Extension.subjectKeyIdentifier.getId().equals(oid)) {
			lines.add(hex(SubjectKeyIdentifier.getInstance(value).getKeyIdentifier()));
		} else if (Extension.authorityKeyIdentifier.getId().equals(oid)) {
			byte[] keyId = AuthorityKeyIdentifier.getInstance(value).getKeyIdentifier();
			// Without a key identifier the line is empty; the issuer and serial fields are not
			// shown.
			lines.add(keyId == null ? "" : hex(keyId));
		} else if (Extension.qCStatements.getId().equals(oid)) {
			for (ASN1Encodable element : ASN1Sequence.getInstance(value)) {
				// Lists only the statement OIDs, not their contents.
				lines.add(QCStatement.getInstance(element).getStatementId().getId());
			}
		} else if (CertificateTemplate.oid.getID().equals(oid)) {
			// Shows getID() on one line and the version as major.minor on the next.
			CertificateTemplate template = (CertificateTemplate) initExtension(new CertificateTemplate(), value);
			lines.add(template.getID());
			lines.add(template.getMajorVersion() + "." + template.getMinorVersion());
		} else if (ApplicationPolicies.oid.getID().equals(oid)) {
			for (String line : initExtension(new ApplicationPolicies(), value).toString().split("\n")) {
				lines.add(line);
			}
		} else {
			// trim removes the whitespace around the multi-line dump.
			lines.add(ASN1Dump.dumpAsString(value.toASN1Primitive()).trim());
		}
		return lines;
	}

	/**
	 * Bridges BouncyCastle to IAIK: the value is re-encoded to DER and decoded by DerCoder into
	 * the form that init takes.
	 */
	private static V3Extension initExtension(V3Extension extension, ASN1Encodable value) throws Exception {
		extension.init(DerCoder.decode(value.toASN1Primitive().getEncoded()));
		return extension;
	}

	private static String purposeName(KeyPurposeId purpose) {
		if (KeyPurposeId.id_kp_serverAuth.equals(purpose)) return "serverAuth";
		if (KeyPurposeId.id_kp_clientAuth.equals(purpose)) return "clientAuth";
		if (KeyPurposeId.id_kp_codeSigning.equals(purpose)) return "codeSigning";
		if (KeyPurposeId.id_kp_emailProtection.equals(purpose)) return "emailProtection";
		if (KeyPurposeId.id_kp_timeStamping.equals(purpose)) return "timeStamping";
		if (KeyPurposeId.id_kp_OCSPSigning.equals(purpose)) return "OCSPSigning";
		// Unknown purposes fall back to the dotted OID.
		return purpose.getId();
	}

	private static String generalName(GeneralName name) {
		switch (name.getTagNo()) {
		case GeneralName.rfc822Name:
			return "e-mail: " + name.getName();
		case GeneralName.dNSName:
			return "DNS: " + name.getName();
		case GeneralName.uniformResourceIdentifier:
			return "URI: " + name.getName();
		case GeneralName.directoryName:
			return "DN: " + X500Name.getInstance(name.getName());
		default:
			// Other name forms use GeneralName's own text form.
			return name.toString();
		}
	}

	private static String hex(byte[] bytes) {
		return StringUtils.addSpaces(HexUtil.bytesToHex(bytes), 2);
	}

	/**
	 * Bits per key type: the RSA modulus, the EC group order (256 for a P-256 key) or the DSA
	 * prime p; any other type returns 0.
	 */
	private static int keySize(PublicKey key) {
		if (key instanceof RSAPublicKey) {
			return ((RSAPublicKey) key).getModulus().bitLength();
		} else if (key instanceof ECPublicKey) {
			return ((ECPublicKey) key).getParams().getOrder().bitLength();
		} else if (key instanceof DSAPublicKey) {
			return ((DSAPublicKey) key).getParams().getP().bitLength();
		}
		return 0;
	}

	/**
	 * The name's attributes, most specific first, joined with commas as the value and one per line
	 * as the extended value.
	 */
	private static Property nameProperty(String label, X500Principal principal) {
		List<String> parts = new ArrayList<>();
		RDN[] rdns = X500Name.getInstance(principal.getEncoded()).getRDNs();
		// The encoding lists the most general RDN first, so walking backwards turns an encoded
		// C=PL, O=X, CN=Y into CN=Y, O=X, C=PL. Attributes inside a multi-valued RDN keep their
		// encoded order.
		for (int i = rdns.length - 1; i >= 0; i--) {
			for (AttributeTypeAndValue atv : rdns[i].getTypesAndValues()) {
				String type = BCStyle.INSTANCE.oidToDisplayName(atv.getType());
				// An attribute type with no BCStyle display name is shown by its dotted OID.
				parts.add((type != null ? type : atv.getType().getId()) + "=" + IETFUtils.valueToString(atv.getValue()));
			}
		}
		return new Property(label, String.join(", ", parts), String.join("\n", parts));
	}

	private static Property dateProperty(String label, Date date) {
		// DateFormatUtils uses the JVM's default time zone, which the Z suffix makes visible.
		String text = DateFormatUtils.format(date, DATE_FORMAT);
		return new Property(label, text, text);
	}
}
