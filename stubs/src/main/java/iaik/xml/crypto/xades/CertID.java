// Stands in for the type of the same name in the IAIK XAdES library (ETSI XAdES element model,
// written from the project's callers).
package iaik.xml.crypto.xades;

public interface CertID extends javax.xml.crypto.XMLStructure {

    IssuerSerial getIssuerSerial();

    DigestAlgAndValue getCertDigest();

    boolean validate(javax.xml.crypto.XMLCryptoContext ctx, javax.xml.crypto.Data certData) throws javax.xml.crypto.dsig.XMLSignatureException;
}
