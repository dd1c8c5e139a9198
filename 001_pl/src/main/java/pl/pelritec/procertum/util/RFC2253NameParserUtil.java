package pl.pelritec.procertum.util;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;

import java.util.HashMap;
import java.util.Map;

public class RFC2253NameParserUtil extends RFC2253NameParser {

	/**
	 * Filled once at class load with the five registered aliases, each mapped to the dotted OID.
	 * The registration does not read it.
	 */
	private static Map<String, String> keywordMap = new HashMap<String, String>();
	static{
		keywordMap.put("OID.2.5.4.97", "2.5.4.97");
		keywordMap.put("OI", "2.5.4.97");
		keywordMap.put("organizationIdentifier", "2.5.4.97");
		keywordMap.put("OrganizationID", "2.5.4.97");
		keywordMap.put("ORGANIZATIONIDENTIFIER", "2.5.4.97");
	}

	/**
	 * Call this before parsing any name that uses these aliases. Each call repeats the same five
	 * registrations.
	 */
	public static void registerOrganizationIdentifier() {
		RFC2253NameParser.register("OID.2.5.4.97", new ObjectID("2.5.4.97"));
		RFC2253NameParser.register("OI", new ObjectID("2.5.4.97"));
		RFC2253NameParser.register("organizationIdentifier", new ObjectID("2.5.4.97"));
        RFC2253NameParser.register("ORGANIZATIONIDENTIFIER", new ObjectID("2.5.4.97"));
        RFC2253NameParser.register("OrganizationID", new ObjectID("2.5.4.97"));
	}

	public static void main(String[] args) throws RFC2253NameParserException {
		RFC2253NameParserUtil.registerOrganizationIdentifier();
		
		RFC2253NameParserUtil parser = new RFC2253NameParserUtil("OrganizationID=VATPL-5260300517, CN=COPE SZAFIR - Kwalifikowany, O=Krajowa Izba Rozliczeniowa S.A., C=PL");
		parser.parse();
		
		RFC2253NameParser parser1 = new RFC2253NameParser("CN=Centrum Kwalifikowane EuroCert,O=EuroCert Sp. z o.o.,C=PL,organizationIdentifier=VATPL-9512352379");
		parser1.parse();
		
	}

	public RFC2253NameParserUtil(String dn) {
		super(dn);
	}
	/**
	 * Parse the distinguished name
	 */
	@Override
	public Name parse() throws RFC2253NameParserException {
		return super.parse();
	}

	/**
	 * Returns the field itself, so any change a caller makes is seen by every later caller.
	 */
	public static Map getKeywordMapOid() {
		return keywordMap;
	}
	
	
	
}
