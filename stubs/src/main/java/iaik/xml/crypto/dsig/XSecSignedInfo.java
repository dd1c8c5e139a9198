// Part of the stand-in for the IAIK XML security library: the JDK's SignedInfo with its references
// seen as ReferenceImpl objects.
package iaik.xml.crypto.dsig;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Wraps a JDK SignedInfo and passes all calls but getReferences on to it. getReferences gives an
 * unmodifiable list in which each reference that is not already a ReferenceImpl is wrapped in an
 * XSecReference.
 */
public class XSecSignedInfo implements SignedInfo {

    private final SignedInfo delegate;
    private final List<Reference> references;

    public XSecSignedInfo(SignedInfo delegate) {
        this.delegate = delegate;
        List<Reference> wrapped = new ArrayList<>();
        for (Object ref : delegate.getReferences()) {
            wrapped.add(ref instanceof ReferenceImpl ? (Reference) ref : new XSecReference((Reference) ref));
        }
        this.references = Collections.unmodifiableList(wrapped);
    }

    /** Gives each reference its ds:Reference element (in document order) once the signature has its DOM. */
    public void bind(Element signedInfoElement) {
        int i = 0;
        for (Node n = signedInfoElement.getFirstChild(); n != null && i < references.size(); n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && "Reference".equals(n.getLocalName())
                    && references.get(i) instanceof XSecReference) {
                ((XSecReference) references.get(i++)).bind((Element) n);
            }
        }
    }

    public static SignedInfo unwrap(SignedInfo si) {
        return si instanceof XSecSignedInfo ? ((XSecSignedInfo) si).delegate : si;
    }

    @Override
    public CanonicalizationMethod getCanonicalizationMethod() {
        return delegate.getCanonicalizationMethod();
    }

    @Override
    public SignatureMethod getSignatureMethod() {
        return delegate.getSignatureMethod();
    }

    @Override
    public List getReferences() {
        return references;
    }

    @Override
    public String getId() {
        return delegate.getId();
    }

    @Override
    public InputStream getCanonicalizedData() {
        return delegate.getCanonicalizedData();
    }

    @Override
    public boolean isFeatureSupported(String feature) {
        return delegate.isFeatureSupported(feature);
    }
}
