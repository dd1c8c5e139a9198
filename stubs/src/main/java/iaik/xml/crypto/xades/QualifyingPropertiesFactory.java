// Stands in for iaik.xml.crypto.xades.QualifyingPropertiesFactory of the IAIK XAdES library: the
// factory of XAdES properties, served by a provider under "QualifyingPropertiesFactory.<mechanism>"
// (XSecProvider serves "DOM") (written from the project's callers).
package iaik.xml.crypto.xades;

import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;

public abstract class QualifyingPropertiesFactory {

    protected QualifyingPropertiesFactory() {
    }

    public static QualifyingPropertiesFactory getInstance(String mechanismType, Provider provider) {
        if (mechanismType == null || provider == null) {
            throw new NullPointerException("mechanismType and provider are required");
        }
        Provider.Service service = provider.getService("QualifyingPropertiesFactory", mechanismType);
        if (service == null) {
            throw new NoSuchMechanismException("Mechanism " + mechanismType + " not available from " + provider.getName());
        }
        try {
            return (QualifyingPropertiesFactory) service.newInstance(null);
        } catch (NoSuchAlgorithmException e) {
            throw new NoSuchMechanismException(e);
        }
    }

    public abstract DataObjectFormat newDataObjectFormat(String description, ObjectIdentifier objectIdentifier, String mimeType, String encoding, String objectReferenceURI);

    public abstract SignedDataObjectProperties newSignedDataObjectProperties(List dataObjectFormats, List commitmentTypeIndications, List allDataObjectsTimeStamps, List individualDataObjectsTimeStamps, String id);

    public abstract ObjectIdentifier newObjectIdentifier(String identifier, Identifier.Qualifier qualifier, String description, List documentationReferences);

    public abstract CommitmentTypeIndication newCommitmentTypeIndication(ObjectIdentifier commitmentTypeId, List objectReferences, List commitmentTypeQualifiers);

    public abstract SignedProperties newSignedProperties(SignedSignatureProperties ssp, SignedDataObjectProperties sdop, String id);

    public abstract SignatureTimeStamp newSignatureTimeStamp(List includes, CanonicalizationMethod c14n, String id, String encapsulatedTimeStampId);

    public abstract RefsOnlyTimeStamp newRefsOnlyTimeStamp(List includes, CanonicalizationMethod c14n, String id, String encapsulatedTimeStampId);

    public abstract SigAndRefsTimeStamp newSigAndRefsTimeStamp(List includes, CanonicalizationMethod c14n, String id, String encapsulatedTimeStampId);

    public abstract ArchiveTimeStamp newArchiveTimeStamp(List includes, CanonicalizationMethod c14n, String id, String encapsulatedTimeStampId);

    public abstract CertID newCertID(String uri, X509Certificate cert, DigestMethod digestMethod);

    public abstract CertIDV2 newCertIDV2(String uri, X509Certificate cert, DigestMethod digestMethod, boolean includeIssuerSerial);

    public abstract CompleteCertificateRefs newCompleteCertificateRefs(List certIDs, String id);

    public abstract CRLRef newCRLRef(X509CRL crl, DigestMethod digestMethod, String uri);

    public abstract OCSPRef newOCSPRef(OCSPIdentifier ocspId, DigestMethod digestMethod, InputStream ocspResponse);

    public abstract OCSPRef newOCSPRef(byte[] ocspResponse, DigestMethod digestMethod, String uri);

    public abstract CompleteRevocationRefs newCompleteRevocationRefs(List crlRefs, List ocspRefs, List otherRefs, String id);

    public abstract EncapsulatedX509Certificate newEncapsulatedX509Certificate(X509Certificate cert, String id, String encoding);

    public abstract CertificateValues newCertificateValues(List values, String id);

    public abstract EncapsulatedCRLValue newEncapsulatedCRLValue(X509CRL crl, String id, String encoding);

    public abstract EncapsulatedOCSPValue newEncapsulatedOCSPValue(byte[] ocspResponse, String id, String encoding);

    public abstract RevocationValues newRevocationValues(List crlValues, List ocspValues, List otherValues, String id);

    public abstract UnsignedSignatureProperties newUnsignedSignatureProperties(List signatureTimeStamps, List counterSignatures, CompleteCertificateRefs ccr, CompleteRevocationRefs crr, AttributeCertificateRefs acr, AttributeRevocationRefs arr, List refsTimeStamps, CertificateValues cv, RevocationValues rv, AttrAuthoritiesCertValues aacv, AttributeRevocationValues arv, List archiveTimeStamps, String id);

    public abstract UnsignedProperties newUnsignedProperties(UnsignedSignatureProperties usp, UnsignedDataObjectProperties udop, String id);

    public abstract QualifyingProperties newQualifyingProperties(SignedProperties sp, UnsignedProperties up, String target, String id);

    public abstract ClaimedRole newClaimedRole(List content);

    public abstract SignerRole newSignerRole(List claimedRoles, List certifiedRoles);

    public abstract SignerRoleV2 newSignerRoleV2(List claimedRoles, List certifiedRoles, List signedAssertions);

    public abstract CertifiedRoleV2 newCertifiedRoleV2(X509AttributeCertificate ac);

    /** A xades:CertifiedRole holding an encoded attribute certificate (EncapsulatedPKIData). */
    public abstract javax.xml.crypto.XMLStructure newCertifiedRole(byte[] attributeCertificate, String id, String encoding);

    public abstract SignatureProductionPlace newSignatureProductionPlace(String city, String stateOrProvince, String postalCode, String countryName);

    public abstract SignatureProductionPlaceV2 newSignatureProductionPlaceV2(String city, String stateOrProvince, String postalCode, String countryName, List streetAddress);

    public abstract SigningCertificate newSigningCertificate(List certIDs);

    public abstract SigningCertificateV2 newSigningCertificateV2(List certIDs);

    public abstract SignedSignatureProperties newSignedSignatureProperties(SigningTime st, SigningCertificate sc, SignaturePolicyIdentifier spi, SignatureProductionPlace spp, SignerRole sr, String id);

    public abstract SignedSignatureProperties newSignedSignatureProperties(SigningTime st, SigningCertificateV2 sc, SignaturePolicyIdentifier spi, SignatureProductionPlaceV2 spp, SignerRoleV2 sr, String id);
}
