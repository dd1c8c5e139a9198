/*
 * Joins the non-blank location parts with "; " in the order city, postal code, state or province,
 * country. This order differs from the parameter order.
 */
package pl.pelritec.pcja.util;

import org.apache.commons.lang3.StringUtils;

public class LocationUtils {
	public final static String toString(final String city, final String countryName, final String stateOrProvince, final String postalCode) {
		StringBuilder result = new StringBuilder();

		// True once any part has been appended, so the next non-blank part is preceded by "; ".
		// For example, ("Springfield", null, " ", "12-345") yields "Springfield; 12-345". When
		// every part is blank, the result is "".
		boolean addSeparatod = false;
		if (StringUtils.isNotBlank(city)) {
			result.append(city);
			addSeparatod = true;
		}

		if (StringUtils.isNotBlank(postalCode)) {
			if (addSeparatod) {
				addSeparatod = false;
				result.append("; ");
			}

			result.append(postalCode);
			addSeparatod = true;
		}

		if (StringUtils.isNotBlank(stateOrProvince)) {
			if (addSeparatod) {
				addSeparatod = false;
				result.append("; ");
			}

			result.append(stateOrProvince);
			addSeparatod = true;
		}

		if (StringUtils.isNotBlank(countryName)) {
			if (addSeparatod) {
				addSeparatod = false;
				result.append("; ");
			}

			result.append(countryName);
			addSeparatod = true;
		}

		return result.toString();
	}
}
