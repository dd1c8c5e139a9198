/*
 * Builds the property rows shown for an RFC 3161 time-stamp token from the fields of its TSTInfo.
 * The fields are version, serial number, generation time, nonce, TSA name, message imprint,
 * policy, accuracy and ordering, added in that order. Each helper returns a Property or null, and
 * the constructor adds only non-null results, so an absent or unreadable field just drops its row.
 * Helpers either test for null up front or catch any exception and log it.
 */
package pl.pelritec.procertum.dialogs;

import iaik.asn1.structures.GeneralName;
import iaik.tsp.Accuracy;
import iaik.tsp.TimeStampToken;

import java.math.BigInteger;
import java.util.Date;
import java.util.ResourceBundle;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.StringUtils;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;

class TimeStampTokenProperties extends PropertyTableModel
{

  	private static final Logger logger = LogManager.getLogger(TimeStampTokenProperties.class);
	private final ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

	/**
	 * With a null token, the null-testing helpers return null and the others catch the
	 * NullPointerException, so the table is left empty.
	 */
	public TimeStampTokenProperties(TimeStampToken cert)
	{
		super();
		Property property = null;

		property = versionProperty(cert);
		if (property != null)
			super.properties.add(property);

		property = serialNumberProperty(cert);
		if (property!= null) 
			super.properties.add(property);
		
		property = genTimeProperty(cert);
		if (property != null)
			super.properties.add(property);
		
		property = nonceProperty(cert);
		if (property!= null) 
			super.properties.add(property);
		
		property = tsaProperty(cert);
		if (property!= null) 
			super.properties.add(property);
		
		property = messageImprintProperty(cert);
		if (property != null )
			super.properties.add(property);
		
		property = policyProperty(cert);
		if (property!= null) 
			super.properties.add(property);
	
		property = accuracyProperty(cert);
		if (property!= null) 
			super.properties.add(property);
	
		property = orderingProperty(cert);
		if (property!= null) 
			super.properties.add(property);
	}
	
	/**
	 * The nonce is optional in a token. When present, it is shown as uppercase hex grouped in
	 * twos.
	 */
	private Property nonceProperty(TimeStampToken cert)
	{
		Property property = null;
		if ((cert != null) && (cert.getTSTInfo() != null) && (cert.getTSTInfo().getNonce() != null))
		{
			property = new Property(messages.getString("Token transakcji (nonce)"),
					StringUtils.addSpaces((HexUtil.biToHex(cert.getTSTInfo().getNonce()).toUpperCase()), 2));
		}
		return property;
	}
	
	/**
	 * This row appears whenever TSTInfo exists and shows the localized yes or no for the ordering
	 * flag.
	 */
	private Property orderingProperty(TimeStampToken cert)
	{
		Property property = null;
		if ((cert != null) && (cert.getTSTInfo() != null))
		{
			property = new Property(messages.getString("Uporządkowanie żądań"), cert.getTSTInfo().getOrdering() ? messages.getString("tak") : messages.getString("nie"));
		}
		return property;
	}
	
	/**
	 * The policy OID is a required TSTInfo field, and its dotted string is shown.
	 */
	private Property policyProperty(TimeStampToken cert)
	{
		Property property = null;
		if ((cert != null) && (cert.getTSTInfo() != null))
		{
			property = new Property(messages.getString("Identyfikator polityki"), cert.getTSTInfo().getTSAPolicyID().getID());
		}
		return property;
	}
	
	/**
	 * The TSA name is optional. The single-line name is the value, and a copy with each comma
	 * turned into a newline is the third Property argument, so "CN=A,O=B" becomes two lines.
	 */
	private Property tsaProperty(TimeStampToken cert)
	{
		Property property = null;
		if ((cert != null) && (cert.getTSTInfo() != null))
		{
			GeneralName generalName = cert.getTSTInfo().getTsa();
			if (generalName != null)
			{
				String value = generalName.getName().toString();
				String description = value.replace(',', '\n');
				property = new Property(messages.getString("Urząd znakowania czasem"), (value), description);
			}
		}
		return property;
	}

	private Property versionProperty(TimeStampToken cert)
	{
		Property property = null;
		try {
			// The version is shown with a "V" prefix, so version 1 gives "V1".
			Integer version = new Integer((int)cert.getTSTInfo().getVersion());
			property = new Property(messages.getString("Wersja"), "V" + version);

		} catch (Exception e) {
			logger.error("Błąd podczas pobierania wersji znacznika czasu", e);
		}
		return property;
	}
	
	private Property serialNumberProperty(TimeStampToken cert)
	{
		Property property = null;
		
		try {
			BigInteger serialNumber = cert.getTSTInfo().getSerialNumber();
			property = new Property(messages.getString("Numer seryjny"), CertificateInfoUtil.getBigIntegerHexString(serialNumber));
		} catch (Exception e)
		{
			logger.error("Błąd podczas pobierania numeru seryjnego znacznika czasu", e);
		}
		return property;
	}

	private Property genTimeProperty(TimeStampToken cert)
	{
		Property property = null;
		
		try
		{
			Date date = cert.getTSTInfo().getGenTime();
			// The time is formatted in the JVM's default time zone to whole seconds, with a
			// numeric offset such as +0100.
			property = new Property(messages.getString("Czas"), DateFormatUtils.format(date, "yyyy-MM-dd HH:mm:ss Z"));
		} catch (Exception e) {
			logger.error("Błąd podczas pobierania daty wygenerowania znacznika czasu", e);
		}
		return property;
	}
	
	private Property messageImprintProperty(TimeStampToken cert)
	{
		Property property = null;
		
		try
		{
			// The hash algorithm name is the row value, and the digest is given as uppercase hex
			// grouped in twos in the third argument.
			byte[] value = cert.getTSTInfo().getMessageImprint().getHashedMessage();
			String algorithm = cert.getTSTInfo().getMessageImprint().getHashAlgorithm().getName();
			property = new Property(messages.getString("Skrót z oznakowanych danych"), algorithm, StringUtils.addSpaces((HexUtil.bytesToHex(value).toUpperCase()), 2));
		} catch (Exception e) {
			logger.error("Błąd podczas pobierania skrótu podpisanej wiadomości ze znacznika czasu", e);
		}
		return property;
	}
	
	
	private Property accuracyProperty(TimeStampToken cert)
	{
		Property property = null;
		
		try
		{
			// Accuracy is optional. Each of its three parts is followed by ", ", so the one-line
			// value ends with that separator. The third argument replaces every separator with the
			// platform line separator, so seconds 1, millis 0 and micros 0 read as three lines,
			// each ending in a line break.
			Accuracy accuracy = cert.getTSTInfo().getAccuracy();
			if (accuracy != null)
			{
				StringBuilder stringBuilder = new StringBuilder();
				final String separator = ", ";
				stringBuilder.append(messages.getString("Sekundy") + ": " + accuracy.getSeconds() + separator);
				stringBuilder.append(messages.getString("Milisekundy") + ": " + accuracy.getMillis() + separator);
				stringBuilder.append(messages.getString("Mikrosekundy") + ": " + accuracy.getMicros() + separator);
				property = new Property(messages.getString("Dokładność"), stringBuilder.toString(), org.apache.commons.lang3.StringUtils.replace(stringBuilder.toString(), separator, SystemUtils.LINE_SEPARATOR));
			}
		}
		catch (Exception e)
		{
			logger.error("Błąd podczas pobierania dokładności znacznika czasu", e);
		}
		return property;
	}
	
}
