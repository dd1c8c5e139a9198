/*
 * A static table of known timestamp server addresses. A Properties map records which URLs count as
 * qualified, and two sets record the SHA-256 and free qualified addresses; all three hold only the
 * free domain. getDescription combines these lookups to pick a localized description, and
 * isFreeFomainServerOnline probes that server over HTTP.
 */
package pl.pelritec.pcja.gui;

import java.net.URL;
import java.util.HashSet;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;

import pl.pelritec.procertum.util.transport.HttpTransport;

/**
 * Baza znanych adresow serwerow TSA
 */
public class TSAAddressRegistry
{
	private final static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
	
	/**
	 * Each value is read with BooleanUtils.toBoolean, so a missing key means not qualified.
	 */
	private final static Properties registry = new Properties();
	private final static Set<String> sha256TSAAddresses;
	private final static Set<String> freeQualifiedDomains;
	private final static String freeDomain = "http://public-qlts.certum.pl";
	
	static
	{
		registry.setProperty(freeDomain, "true");
		
		sha256TSAAddresses = new HashSet<String>();
		sha256TSAAddresses.add(freeDomain);

		freeQualifiedDomains = new HashSet<String>();
		freeQualifiedDomains.add(freeDomain);
	}
	
	/**
	 * Trims the URL first, then returns null for an unregistered URL. For the free domain, which
	 * is registered as qualified and listed as SHA-256, the result is the
	 * defaultQualifiedSourceSHA256 text. The free-domain and non-qualified texts apply only to
	 * URLs registered with a false value. A null url fails at trim.
	 */
	public static String getDescription(String url)
	{
		String description = null;
		url = url.trim();
		if(registry.containsKey(url))
		{
			boolean qualified = isQualified(url);
			if(!qualified)
			{
				String adresUrl = url;
				if(adresUrl.equalsIgnoreCase(getFreeDomain()))
				{
					description = bundle.getString("TSAAddressRegistry.freeDomainDescription");
					return description;
				}
				description = bundle.getString("TSAAddressRegistry.defaultNonQualifiedSource");
			}
			else
			{
				if(isSHA256TimeStamp(url))
					description = bundle.getString("TSAAddressRegistry.defaultQualifiedSourceSHA256");

				else
					description = bundle.getString("TSAAddressRegistry.defaultQualifiedSource");
			}
		}
		return description;
	}
	
	public static boolean isQualified(String url)
	{
		boolean qualified = false;
		url = url.trim();
		String property = registry.getProperty(url);
		qualified = BooleanUtils.toBoolean(property);
		return qualified;
	}
	
	public static String getFreeDomain()
	{
		return freeDomain;
	}
	
	/**
	 * Fetches the free domain's page and reports it online only if the body, decoded with the
	 * platform default charset, contains the phrase checked below. Any exception, such as a
	 * network error, counts as offline.
	 */
	public static boolean isFreeFomainServerOnline()
	{
		try
		{
			byte[] remoteFileBytes = HttpTransport.doGET(new URL(freeDomain));
			String test = new String(remoteFileBytes);
			boolean online = test.contains("Time Stamp Service");
			return online;
		}
		catch(Exception e)
		{	
			// serwer niedostepny - traktowany jako offline
		}
		return false;
	}
	
	/**
	 * Matches exactly, case-sensitive and without trimming, unlike isQualified.
	 */
	public static boolean isSHA256TimeStamp(String url)
	{
		return sha256TSAAddresses.contains(url);
	}
	
	public static boolean isFreeQualifiedDomain(String url)
	{
		return freeQualifiedDomains.contains(url);
	}
	
}
