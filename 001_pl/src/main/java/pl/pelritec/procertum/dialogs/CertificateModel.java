/*
 * Turns an IAIK X509Certificate into the rows of a property table and can write those rows out as
 * XML. The constructor fills the inherited properties list once, in a fixed order: version, serial
 * number, signature algorithm, issuer, validity start and end, subject, public key and its hash,
 * then every extension row, then the SHA-1 fingerprint algorithm and value. toXMLString reads that
 * same list, so its output follows the same order.
 */
package pl.pelritec.procertum.dialogs;

import iaik.x509.X509Certificate;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.StringUtils;

public class CertificateModel extends PropertyTableModel{
	private static final Logger logger = LogManager.getLogger(CertificateModel.class);

	private X509Certificate certificate;

	public CertificateModel(X509Certificate cert) {
		certificate = cert;
		properties = new ArrayList<Property>();
		Property prop = null;

		prop = CertificateInfoHelpers.getVersionProperty(cert);
		// A helper may return null for a field, and such rows are skipped rather than shown empty.
		if(prop!=null) properties.add(prop);

		prop = CertificateInfoHelpers.getSerialNumberProperty(cert);
		if(prop!=null) properties.add(prop);

		prop = CertificateInfoHelpers.getSigAlgProperty(cert);
		if(prop!=null) properties.add(prop);

		prop = CertificateInfoHelpers.getIssuerProperty(cert);
		if(prop!=null) properties.add(prop);

		prop = CertificateInfoHelpers.getValidNotBeforeProperty(cert);
		if(prop!=null) properties.add(prop);

		prop = CertificateInfoHelpers.getValidNotAfterProperty(cert);
		if(prop!=null) properties.add(prop);

		prop = CertificateInfoHelpers.getSubjectProperty(cert);
		if(prop!=null) properties.add(prop);

		prop = CertificateInfoHelpers.getPublicKeyProperty(cert);
		if(prop!=null) properties.add(prop);

		prop = CertificateInfoHelpers.getPublicKeyHashProperty(cert);
		if(prop!=null) properties.add(prop);
		
		properties.addAll(CertificateInfoHelpers.getExtensionsProperties(cert));
		
		try {
			// The fingerprint is computed before either row is added, so if it throws, both
			// fingerprint rows are left out and the error is only logged.
			String fingerPrint = HexUtil.bytesToHex(cert.getFingerprint("SHA1"));
			properties.add(
					new Property( bundle.getString("certPropFingerPrintAlg"), "sha1", 4 )
					);
			properties.add(
					new Property( bundle.getString("certPropFingerPrint"),
							StringUtils.addSpaces(fingerPrint, 2),
							4));
		} catch (Exception e) {
			logger.error("",e);
		}
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	/**
	 * Replaces only the field; the rows built in the constructor still describe the original
	 * certificate.
	 */
	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}
	
	public String toXMLString() {

		final StringBuilder buff = new StringBuilder();

		buff.append( "<X509ertificate>" + SystemUtils.LINE_SEPARATOR );

		for (final Property property : properties) {
			
			buff.append("<attribute>" + SystemUtils.LINE_SEPARATOR);
			// Names and values are XML-escaped, so a name such as A&B is written as A&amp;B, and
			// each line ends with the platform line separator.
			buff.append("<name>" + StringEscapeUtils.escapeXml(property.getPropName()) + "</name>" + SystemUtils.LINE_SEPARATOR);
			// Both values are turned into strings with toString, so every property needs a
			// non-null value and extended value, or this throws a NullPointerException.
			buff.append("<value>" + StringEscapeUtils.escapeXml(property.getPropValue().toString()) + "</value>" + SystemUtils.LINE_SEPARATOR);
			buff.append("<extendedValue>" + StringEscapeUtils.escapeXml(property.getExtendedPropValue().toString()) + "</extendedValue>" + SystemUtils.LINE_SEPARATOR);
			buff.append("</attribute>" + SystemUtils.LINE_SEPARATOR);

		}

		buff.append( "</X509ertificate>" + SystemUtils.LINE_SEPARATOR );

		return buff.toString();
	}
}
