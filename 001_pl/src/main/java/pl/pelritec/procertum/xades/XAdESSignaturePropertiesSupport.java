/*
 * Fills the inherited supported-attribute sets with local names of XAdES signature properties:
 * eight signed and fourteen unsigned. Each set is a HashSet wrapped for synchronized access, so a
 * name matches only exactly, case included.
 */
package pl.pelritec.procertum.xades;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import pl.pelritec.procertum.util.SignatureAttrSupport;

/**
 * Obsługiwane właściwości podpisu XAdES (SignedSignatureProperties i UnsignedSignatureProperties),
 * podane nazwami lokalnymi elementów.
 */
public class XAdESSignaturePropertiesSupport extends SignatureAttrSupport<String> {

	public XAdESSignaturePropertiesSupport() {
		// Both the original and the V2 forms of SigningCertificate, SignatureProductionPlace and
		// SignerRole are listed as supported.
		supportedSignedAttributes = Collections.synchronizedSet(new HashSet<String>(Arrays.asList(
				"SigningTime", "SigningCertificate", "SigningCertificateV2", "SignaturePolicyIdentifier",
				"SignatureProductionPlace", "SignatureProductionPlaceV2", "SignerRole", "SignerRoleV2")));
		// The unsigned names cover counter-signatures, timestamps, certificate and revocation
		// references and values, and timestamp validation data.
		supportedUnsignedAttributes = Collections.synchronizedSet(new HashSet<String>(Arrays.asList(
				"CounterSignature", "SignatureTimeStamp", "CompleteCertificateRefs", "CompleteRevocationRefs",
				"AttributeCertificateRefs", "AttributeRevocationRefs", "SigAndRefsTimeStamp", "RefsOnlyTimeStamp",
				"CertificateValues", "RevocationValues", "AttrAuthoritiesCertValues", "AttributeRevocationValues",
				"ArchiveTimeStamp", "TimeStampValidationData")));
	}
}
