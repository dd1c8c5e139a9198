// Stands in for the type of the same name in the IAIK XAdES library (ETSI XAdES element model,
// written from the project's callers).
package iaik.xml.crypto.xades;

public interface UnsignedSignatureProperties extends javax.xml.crypto.XMLStructure {

    java.util.List getCounterSignatures();

    java.util.List getSignatureTimeStamps();

    CompleteCertificateRefs getCompleteCertificateRefs();

    CompleteRevocationRefs getCompleteRevocationRefs();

    AttributeCertificateRefs getAttributeCertificateRefs();

    AttributeRevocationRefs getAttributeRevocationRefs();

    java.util.List getRefsTimeStamps();

    CertificateValues getCertificateValues();

    RevocationValues getRevocationValues();

    AttrAuthoritiesCertValues getAttrAuthoritiesCertValues();

    AttributeRevocationValues getAttributeRevocationValues();

    java.util.List getArchiveTimeStamps();
}
