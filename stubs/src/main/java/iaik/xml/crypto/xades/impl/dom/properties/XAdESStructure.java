// Part of the stand-in for the IAIK XAdES library: the base of the DOM-backed XAdES property objects
// (ETSI TS 101 903 v1.3.2 elements). Each object reads its values from its element; objects made by
// the factory own a detached element that is copied into the signature when it is signed.
package iaik.xml.crypto.xades.impl.dom.properties;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import iaik.xml.crypto.utils.DOMUtils;

public abstract class XAdESStructure extends DOMStructure {

    public static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
    public static final String XADES141 = "http://uri.etsi.org/01903/v1.4.1#";
    public static final String DS = XMLSignature.XMLNS;

    private static final Map<String, String> DIGESTS = Map.of(
            DigestMethod.SHA1, "SHA-1",
            DigestMethod.SHA224, "SHA-224",
            DigestMethod.SHA256, "SHA-256",
            DigestMethod.SHA384, "SHA-384",
            DigestMethod.SHA512, "SHA-512",
            DigestMethod.RIPEMD160, "RIPEMD160",
            DigestMethod.SHA3_256, "SHA3-256",
            DigestMethod.SHA3_384, "SHA3-384",
            DigestMethod.SHA3_512, "SHA3-512");

    /** The element; replaced when a factory-made object is copied into a live document. */
    protected Element element;
    /** The signature the element was read from, or null for factory-made objects. */
    protected final DOMXAdESSignature signature;

    protected XAdESStructure(Element element, DOMXAdESSignature signature) {
        super(element);
        this.element = element;
        this.signature = signature;
    }

    @Override
    public Node getNode() {
        return element;
    }

    public Element getElement() {
        return element;
    }

    void setElement(Element element) {
        this.element = element;
    }

    // ---- reading ----

    protected Element child(String localName) {
        return child(element, localName);
    }

    static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    static List<Element> children(Element parent, String localName) {
        List<Element> result = new ArrayList<>();
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(n.getLocalName()))) {
                    result.add((Element) n);
                }
            }
        }
        return result;
    }

    /** The elements named item inside this element's child named list (e.g. CertRefs/Cert). */
    protected List<Element> listed(String list, String item) {
        return children(child(list), item);
    }

    protected String text(String localName) {
        Element c = child(localName);
        return c == null ? null : c.getTextContent().trim();
    }

    protected String attribute(String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    static byte[] base64(Element e) {
        return e == null ? null : Base64.getMimeDecoder().decode(e.getTextContent().trim());
    }

    static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(text).toGregorianCalendar().getTime();
        } catch (DatatypeConfigurationException | IllegalArgumentException e) {
            throw new IllegalStateException("Invalid xsd:dateTime: " + text, e);
        }
    }

    static String formatDate(Date date) {
        return Instant.ofEpochMilli(date.getTime()).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /** The Java name of an XML digest algorithm URI. */
    static String jcaDigest(String uri) throws NoSuchAlgorithmException {
        String name = DIGESTS.get(uri);
        if (name == null) {
            throw new NoSuchAlgorithmException("Unsupported digest algorithm: " + uri);
        }
        return name;
    }

    // ---- building ----

    static Document newDocument() {
        return DOMUtils.newDocument(true, false, false);
    }

    static Element create(Document doc, String ns, String localName) {
        String prefix = DS.equals(ns) ? "ds:" : XADES141.equals(ns) ? "xades141:" : "xades:";
        return doc.createElementNS(ns, prefix + localName);
    }

    /** Appends a new XAdES element, with text when given. */
    static Element add(Element parent, String localName, String text) {
        return add(parent, XADES, localName, text);
    }

    static Element add(Element parent, String ns, String localName, String text) {
        Element e = create(parent.getOwnerDocument(), ns, localName);
        if (text != null) {
            e.setTextContent(text);
        }
        parent.appendChild(e);
        return e;
    }

    static void setAttribute(Element e, String name, String value) {
        if (value != null) {
            e.setAttributeNS(null, name, value);
        }
    }

    /**
     * Appends a copy of an XML structure's node (a XAdES object or a DOMStructure), renamed when
     * rename is given. Returns the appended element, or null when structure is null.
     */
    static Node append(Element parent, Object structure, String rename) {
        if (structure == null) {
            return null;
        }
        Node node = ((DOMStructure) structure).getNode();
        Node copy = node.getOwnerDocument() == parent.getOwnerDocument() && node.getParentNode() == null
                ? node : parent.getOwnerDocument().importNode(node, true);
        if (rename != null && copy.getNodeType() == Node.ELEMENT_NODE) {
            copy = parent.getOwnerDocument().renameNode(copy, XADES, "xades:" + rename);
        }
        parent.appendChild(copy);
        return copy;
    }

    static void appendDigest(Element parent, String algorithm, byte[] value) {
        add(parent, DS, "DigestMethod", null).setAttributeNS(null, "Algorithm", algorithm);
        add(parent, DS, "DigestValue", Base64.getEncoder().encodeToString(value));
    }

    /** Declares the xades and ds prefixes on e where its parent does not have them in scope. */
    static void declareNamespaces(Element e, Node parent) {
        String[][] prefixes = {{"xades", XADES}, {"ds", DS}};
        for (String[] p : prefixes) {
            if (parent == null || !p[1].equals(parent.lookupNamespaceURI(p[0]))) {
                e.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + p[0], p[1]);
            }
        }
        if (XADES141.equals(e.getNamespaceURI())) {
            e.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xades141", XADES141);
        }
    }

    static BigInteger serial(String text) {
        return text == null ? null : new BigInteger(text.trim());
    }
}
