// Stands in for the type of the same name in the IAIK XAdES library (ETSI XAdES element model,
// written from the project's callers).
package iaik.xml.crypto.xades;

public interface DataObjectFormat extends javax.xml.crypto.XMLStructure {

    String getDescription();

    ObjectIdentifier getObjectIdentifier();

    String getMIMEType();

    String getEncoding();

    javax.xml.crypto.dsig.Reference getObjectReference();
}
