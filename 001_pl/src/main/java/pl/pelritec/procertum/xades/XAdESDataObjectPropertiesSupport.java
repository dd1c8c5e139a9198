/*
 * Fills the inherited supported-attribute sets with local names of XAdES data object properties:
 * four signed names and no unsigned ones, each set wrapped for synchronized access.
 */
package pl.pelritec.procertum.xades;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import pl.pelritec.procertum.util.SignatureAttrSupport;

/**
 * Obsługiwane właściwości podpisanych danych XAdES (SignedDataObjectProperties i
 * UnsignedDataObjectProperties), podane nazwami lokalnymi elementów.
 */
public class XAdESDataObjectPropertiesSupport extends SignatureAttrSupport<String> {

	public XAdESDataObjectPropertiesSupport() {
		supportedSignedAttributes = Collections.synchronizedSet(new HashSet<String>(Arrays.asList(
				"DataObjectFormat", "CommitmentTypeIndication", "AllDataObjectsTimeStamp",
				"IndividualDataObjectsTimeStamp")));
		// Empty set, so no unsigned data object property name is listed as supported.
		supportedUnsignedAttributes = Collections.synchronizedSet(new HashSet<String>());
	}
}
