// Stands in for iaik.xml.crypto.dsig.ManifestImpl of the IAIK XML security library: a ds:Manifest read
// back from its element, whose references validate like those of a signature (written from the
// project's callers). JSR 105 has no public way to unmarshal a Manifest, so the references are read
// by the JDK as the references of a scratch ds:Signature built beside the manifest.
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Builds a ds:Signature element in the manifest's document but not attached to its tree. That
 * element carries the manifest's in-scope namespace declarations, a fixed canonicalization method
 * and signature method, a deep copy of each ds:Reference child, and a fixed SignatureValue text.
 * The JDK's XMLDSig factory then unmarshals it, and each reference it yields is wrapped in an
 * XSecReference. A non-Manifest element, or one with no ds:Reference, gives a MarshalException,
 * and isFeatureSupported answers false for any non-null feature.
 */
public class ManifestImpl implements Manifest {

    private static final String DS = XMLSignature.XMLNS;

    private final String id;
    private final List<Reference> references;

    public ManifestImpl(XMLCryptoContext ctx, Element manifestElem) throws MarshalException {
        if (!DS.equals(manifestElem.getNamespaceURI()) || !"Manifest".equals(manifestElem.getLocalName())) {
            throw new MarshalException("Not a ds:Manifest element: " + manifestElem.getNodeName());
        }
        id = manifestElem.hasAttribute("Id") ? manifestElem.getAttribute("Id") : null;
        Document doc = manifestElem.getOwnerDocument();
        Element signature = doc.createElementNS(DS, "ds:Signature");
        copyInScopeNamespaces(manifestElem, signature);
        signature.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:ds", DS);
        Element signedInfo = append(signature, "SignedInfo");
        append(signedInfo, "CanonicalizationMethod").setAttribute("Algorithm", CanonicalizationMethod.INCLUSIVE);
        append(signedInfo, "SignatureMethod").setAttribute("Algorithm", SignatureMethod.RSA_SHA256);
        int count = 0;
        for (Node child = manifestElem.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && DS.equals(child.getNamespaceURI())
                    && "Reference".equals(child.getLocalName())) {
                signedInfo.appendChild(child.cloneNode(true));
                count++;
            }
        }
        if (count == 0) {
            throw new MarshalException("ds:Manifest without ds:Reference");
        }
        append(signature, "SignatureValue").setTextContent("AA==");
        DOMValidateContext scratch = new DOMValidateContext(ctx.getKeySelector() != null ? ctx.getKeySelector()
                : new iaik.xml.crypto.utils.KeySelectorImpl(), signature);
        XMLSignature parsed = ((XSecSignatureFactory) XMLSignatureFactory.getInstance("DOM", new XSecProvider())).jdk()
                .unmarshalXMLSignature(scratch);
        List<Reference> refs = new ArrayList<>();
        for (Object ref : parsed.getSignedInfo().getReferences()) {
            refs.add(new XSecReference((Reference) ref));
        }
        references = Collections.unmodifiableList(refs);
    }

    private static Element append(Element parent, String localName) {
        Element e = parent.getOwnerDocument().createElementNS(DS, "ds:" + localName);
        parent.appendChild(e);
        return e;
    }

    /** Puts the namespace declarations in scope at source onto target (nearest declaration wins). */
    private static void copyInScopeNamespaces(Element source, Element target) {
        for (Node n = source; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
            NamedNodeMap attributes = n.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr a = (Attr) attributes.item(i);
                if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI())
                        && !target.hasAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, a.getLocalName())) {
                    target.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, a.getName(), a.getValue());
                }
            }
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public List getReferences() {
        return references;
    }

    @Override
    public boolean isFeatureSupported(String f) {
        if (f == null) {
            throw new NullPointerException();
        }
        return false;
    }
}
