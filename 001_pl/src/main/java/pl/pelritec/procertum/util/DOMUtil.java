package pl.pelritec.procertum.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Pomocnicze operacje na drzewie DOM. */
public final class DOMUtil {

    /** Nazwy atrybutów identyfikujących element (XML-DSig, XAdES). */
    private static final String[] ID_ATTRIBUTES = { "Id", "ID", "id" };

    private DOMUtil() {
    }

    /** Pierwszy element potomny (bezpośredni) o podanej przestrzeni nazw i nazwie lokalnej albo null. */
    public static Element getChildElement(Element parent, String namespace, String localName) {
        List<Element> children = getChildElements(parent, namespace, localName);
        return children.isEmpty() ? null : children.get(0);
    }

    /** Wszystkie bezpośrednie elementy potomne. */
    public static List<Element> getChildElements(Element parent) {
        return getChildElements(parent, null, null);
    }

    /**
     * Bezpośrednie elementy potomne o podanej przestrzeni nazw i nazwie lokalnej
     * (null oznacza dowolną wartość).
     */
    public static List<Element> getChildElements(Element parent, String namespace, String localName) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && matches((Element) n, namespace, localName, null)) {
                result.add((Element) n);
            }
        }
        return result;
    }

    /**
     * Elementy poddrzewa (łącznie z {@code root}, w kolejności dokumentu) o podanej przestrzeni nazw,
     * nazwie lokalnej i identyfikatorze; null oznacza dowolną wartość.
     */
    public static List<Element> getElement(Element root, String namespace, String localName, String id) {
        List<Element> result = new ArrayList<>();
        collect(root, namespace, localName, id, result);
        return result;
    }

    /** Element dokumentu o podanym identyfikatorze (dopuszczalny jest zapis "#id") albo null. */
    public static Element getElementById(Document document, String id) {
        return getElementById(document.getDocumentElement(), id);
    }

    /** Element poddrzewa o podanym identyfikatorze (dopuszczalny jest zapis "#id") albo null. */
    public static Element getElementById(Element root, String id) {
        if (root == null || id == null) {
            return null;
        }
        String plainId = id.startsWith("#") ? id.substring(1) : id;
        List<Element> found = getElement(root, null, null, plainId);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Czy element leży (na dowolnym poziomie) wewnątrz elementu o podanej nazwie. */
    public static boolean isContainedInElementNS(Element element, String namespace, String localName) {
        for (Node n = element.getParentNode(); n != null; n = n.getParentNode()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && matches((Element) n, namespace, localName, null)) {
                return true;
            }
        }
        return false;
    }

    /** Czy węzeł ma elementy potomne (bezpośrednie). */
    public static boolean hasElementNodes(Node node) {
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deklaracje przestrzeni nazw całego dokumentu: prefiks (pusty dla domyślnej przestrzeni)
     * na URI. Przy powtórzonym prefiksie obowiązuje pierwsza deklaracja w kolejności dokumentu.
     */
    public static Map<String, String> getNameSpaceMap(Document document) {
        Map<String, String> result = new HashMap<>();
        List<Element> all = getElement(document.getDocumentElement(), null, null, null);
        for (Element e : all) {
            NamedNodeMap attrs = e.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Attr a = (Attr) attrs.item(i);
                if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI())) {
                    String prefix = XMLConstants.XMLNS_ATTRIBUTE.equals(a.getName()) ? "" : a.getLocalName();
                    result.putIfAbsent(prefix, a.getValue());
                } else if (a.getNamespaceURI() == null && XMLConstants.XMLNS_ATTRIBUTE.equals(a.getName())) {
                    result.putIfAbsent("", a.getValue());
                } else if (a.getNamespaceURI() == null && a.getName().startsWith("xmlns:")) {
                    result.putIfAbsent(a.getName().substring(6), a.getValue());
                }
            }
        }
        return result;
    }

    /**
     * Postać kanoniczna elementu. Deklaracje przestrzeni nazw przodków, które mają się
     * znaleźć w wyniku, muszą być wcześniej przeniesione na element.
     *
     * @param c14nAlgorithm URI algorytmu kanonizacji (np. {@code CanonicalizationMethod.INCLUSIVE})
     */
    public static byte[] canonizeNode(Element element, String c14nAlgorithm) throws IOException {
        try {
            ByteArrayOutputStream serialized = new ByteArrayOutputStream();
            newTransformer().transform(new DOMSource(element), new StreamResult(serialized));
            TransformService c14n = TransformService.getInstance(c14nAlgorithm, "DOM");
            c14n.init(null);
            OctetStreamData out = (OctetStreamData) c14n.transform(
                    new OctetStreamData(new ByteArrayInputStream(serialized.toByteArray())), null);
            try (InputStream in = out.getOctetStream()) {
                return IOUtils.toByteArray(in);
            }
        } catch (TransformerException | GeneralSecurityException | TransformException e) {
            throw new IOException("Błąd kanonizacji elementu " + element.getLocalName(), e);
        }
    }

    /** Zapisuje dokument do strumienia bez zmiany formatowania (UTF-8, jeśli dokument nie podaje kodowania). */
    public static void serializeNodeToStream(Document document, OutputStream out) throws TransformerException {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING,
                document.getXmlEncoding() != null ? document.getXmlEncoding() : "UTF-8");
        t.transform(new DOMSource(document), new StreamResult(out));
    }

    /** Zapisuje kolejne węzły listy do strumienia (UTF-8, bez deklaracji XML). */
    public static void serializeNodeListToStream(NodeList nodes, OutputStream out) throws TransformerException {
        Transformer t = newTransformer();
        for (int i = 0; i < nodes.getLength(); i++) {
            t.transform(new DOMSource(nodes.item(i)), new StreamResult(out));
        }
    }

    private static Transformer newTransformer() throws TransformerException {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        return t;
    }

    private static void collect(Element e, String namespace, String localName, String id, List<Element> out) {
        if (matches(e, namespace, localName, id)) {
            out.add(e);
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                collect((Element) n, namespace, localName, id, out);
            }
        }
    }

    private static boolean matches(Element e, String namespace, String localName, String id) {
        if (namespace != null && !namespace.equals(e.getNamespaceURI())) {
            return false;
        }
        if (localName != null) {
            String name = e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
            if (!localName.equals(name)) {
                return false;
            }
        }
        if (id != null) {
            for (String attr : ID_ATTRIBUTES) {
                if (e.hasAttribute(attr) && id.equals(e.getAttribute(attr))) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

}
