// Stands in for the type of the same name in the IAIK XAdES library (ETSI XAdES element model,
// written from the project's callers).
package iaik.xml.crypto.xades;

import iaik.xml.crypto.xades.dom.DOMExtensionContext;

public interface XAdESSignature extends javax.xml.crypto.dsig.XMLSignature {

    QualifyingProperties getQualifyingProperties();

    void appendSignatureTimeStamp(SignatureTimeStamp ts, DOMExtensionContext ctx) throws javax.xml.crypto.MarshalException, javax.xml.crypto.dsig.XMLSignatureException;

    void appendValidationRefsTimeStamp(XAdESTimeStamp ts, DOMExtensionContext ctx) throws javax.xml.crypto.MarshalException, javax.xml.crypto.dsig.XMLSignatureException;

    void appendArchiveTimeStamp(ArchiveTimeStamp ts, DOMExtensionContext ctx) throws javax.xml.crypto.MarshalException, javax.xml.crypto.dsig.XMLSignatureException;
}
