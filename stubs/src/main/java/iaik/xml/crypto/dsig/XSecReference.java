// Part of the stand-in for the IAIK XML security library: a reference of the JDK's JSR 105
// implementation seen through ReferenceImpl, so its validation outcome sits in ReferenceImpl's fields.
package iaik.xml.crypto.dsig;

import java.io.InputStream;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Wraps a JDK Reference and passes every Reference getter, equals and hashCode on to it.
 * calculateDigest runs the wrapped reference's own validate and takes its calculated digest, so
 * ReferenceImpl keeps that outcome. getNode gives the owner element of the URI attribute, or else
 * the element set by bind.
 */
public class XSecReference extends ReferenceImpl implements DOMURIReference {

    private final Reference delegate;
    private Element element;

    public XSecReference(Reference delegate) {
        this.delegate = delegate;
    }

    /** The JDK reference behind a wrapped one; any other reference as it is. */
    public static Reference unwrap(Object reference) {
        return reference instanceof XSecReference ? ((XSecReference) reference).delegate : (Reference) reference;
    }

    @Override
    protected byte[] calculateDigest(XMLValidateContext context) throws XMLSignatureException {
        delegate.validate(context);
        return delegate.getCalculatedDigestValue();
    }

    @Override
    public List getTransforms() {
        return delegate.getTransforms();
    }

    @Override
    public DigestMethod getDigestMethod() {
        return delegate.getDigestMethod();
    }

    @Override
    public String getId() {
        return delegate.getId();
    }

    @Override
    public byte[] getDigestValue() {
        return delegate.getDigestValue();
    }

    @Override
    public Data getDereferencedData() {
        return delegate.getDereferencedData();
    }

    @Override
    public InputStream getDigestInputStream() {
        return delegate.getDigestInputStream();
    }

    @Override
    public String getURI() {
        return delegate.getURI();
    }

    @Override
    public String getType() {
        return delegate.getType();
    }

    /** Sets the ds:Reference element, for references without a URI attribute. */
    void bind(Element referenceElement) {
        this.element = referenceElement;
    }

    @Override
    public Node getNode() {
        Node here = getHere();
        return here instanceof Attr ? ((Attr) here).getOwnerElement() : element;
    }

    @Override
    public Node getHere() {
        return delegate instanceof DOMURIReference ? ((DOMURIReference) delegate).getHere() : null;
    }

    @Override
    public boolean isFeatureSupported(String feature) {
        return delegate.isFeatureSupported(feature);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof XSecReference && delegate.equals(((XSecReference) o).delegate);
    }

    @Override
    public int hashCode() {
        return delegate.hashCode();
    }
}
