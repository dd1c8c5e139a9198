// Stands in for iaik.xml.crypto.utils.DOMUtils of the IAIK XML security library: DOM parsing and
// namespace helpers over the JDK's XML parser (written from the project's callers).
package iaik.xml.crypto.utils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSException;

public class DOMUtils {

    private static final String XMLNS = XMLConstants.XMLNS_ATTRIBUTE_NS_URI;

    /**
     * Parses a namespace-aware document.
     *
     * @throws LSException when the stream holds no well-formed XML
     */
    public static Document parse(InputStream is) {
        try {
            return builderFactory(true, false).newDocumentBuilder().parse(is);
        } catch (Exception e) {
            LSException error = new LSException(LSException.PARSE_ERR, e.getMessage());
            error.initCause(e);
            throw error;
        }
    }

    /**
     * @param namespaceAware namespace-aware builder
     * @param validating DTD-validating builder
     * @param coalescing CDATA sections merged into text
     */
    public static Document newDocument(boolean namespaceAware, boolean validating, boolean coalescing) {
        try {
            DocumentBuilderFactory factory = builderFactory(namespaceAware, validating);
            factory.setCoalescing(coalescing);
            return factory.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static DocumentBuilderFactory builderFactory(boolean namespaceAware, boolean validating)
            throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        factory.setValidating(validating);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setExpandEntityReferences(false);
        return factory;
    }

    /**
     * Writes every namespace declaration in scope at an element (those of its ancestors included)
     * onto that element and each element below it, so any part of the subtree stands on its own.
     */
    public static void distributeNSDeclarations(Element e) {
        Map<String, String> inScope = new HashMap<>();
        for (Node n = e.getParentNode(); n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
            collect((Element) n, inScope, false);
        }
        distribute(e, inScope);
    }

    private static void distribute(Element e, Map<String, String> inherited) {
        Map<String, String> inScope = new HashMap<>(inherited);
        collect(e, inScope, true);
        for (Map.Entry<String, String> decl : inScope.entrySet()) {
            String name = decl.getKey().isEmpty() ? "xmlns" : "xmlns:" + decl.getKey();
            if (!e.hasAttributeNS(XMLNS, decl.getKey().isEmpty() ? "xmlns" : decl.getKey())
                    && !(decl.getKey().isEmpty() && decl.getValue().isEmpty())) {
                e.setAttributeNS(XMLNS, name, decl.getValue());
            }
        }
        for (Node child = e.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                distribute((Element) child, inScope);
            }
        }
    }

    /** Adds the element's own declarations; nearer ones win over those already collected when override is set. */
    private static void collect(Element e, Map<String, String> into, boolean override) {
        NamedNodeMap attributes = e.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr a = (Attr) attributes.item(i);
            if (XMLNS.equals(a.getNamespaceURI())) {
                String prefix = "xmlns".equals(a.getLocalName()) ? "" : a.getLocalName();
                if (override || !into.containsKey(prefix)) {
                    into.put(prefix, a.getValue());
                }
            }
        }
    }

    /** The text and CDATA children of an element, joined. */
    public static String getAllTextFromChildren(Element e) {
        StringBuilder text = new StringBuilder();
        for (Node child = e.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        return text.toString();
    }
}
