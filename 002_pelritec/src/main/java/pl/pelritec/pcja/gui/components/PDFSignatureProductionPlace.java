package pl.pelritec.pcja.gui.components;

/**
 * Miejsce złożenia podpisu PAdES: kod pocztowy, miejscowość, województwo i kraj. Każda część
 * może być pusta (null).
 */
public class PDFSignatureProductionPlace {
	private final String postalCode;
	private final String city;
	private final String stateOrProvince;
	private final String countryName;

	public PDFSignatureProductionPlace(String postalCode, String city, String stateOrProvince, String countryName) {
		this.postalCode = postalCode;
		this.city = city;
		this.stateOrProvince = stateOrProvince;
		this.countryName = countryName;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public String getCity() {
		return city;
	}

	public String getStateOrProvince() {
		return stateOrProvince;
	}

	public String getCountryName() {
		return countryName;
	}
}
