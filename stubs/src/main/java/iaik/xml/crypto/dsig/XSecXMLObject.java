// Part of the stand-in for the IAIK XML security library: a ds:Object of the JDK's JSR 105
// implementation that is also a DOMStructure of its element, as the program reads it.
package iaik.xml.crypto.dsig;

import java.util.List;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLObject;

import org.w3c.dom.Element;

public class XSecXMLObject extends DOMStructure implements XMLObject {

    private final XMLObject delegate;

    public XSecXMLObject(XMLObject delegate, Element objectElement) {
        super(objectElement);
        this.delegate = delegate;
    }

    /** The JDK object behind a wrapped one; any other object as it is. */
    public static Object unwrap(Object object) {
        return object instanceof XSecXMLObject ? ((XSecXMLObject) object).delegate : object;
    }

    @Override
    public List getContent() {
        return delegate.getContent();
    }

    @Override
    public String getId() {
        return delegate.getId();
    }

    @Override
    public String getMimeType() {
        return delegate.getMimeType();
    }

    @Override
    public String getEncoding() {
        return delegate.getEncoding();
    }

    @Override
    public boolean isFeatureSupported(String feature) {
        return delegate.isFeatureSupported(feature);
    }
}
