// Part of the stand-in for the IAIK XAdES library: the XAdESSignature returned by XSecProvider's
// XMLSignatureFactory. Signing, reference digests and the signature value are the JDK's JSR 105
// implementation; this class adds the XAdES QualifyingProperties (read from the ds:Object, made by
// DOMQualifyingPropertiesFactory) and the unsigned time-stamp properties of ETSI TS 101 903.
package iaik.xml.crypto.xades.impl.dom.properties;

import static iaik.xml.crypto.xades.impl.dom.properties.XAdESStructure.*;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dsig.XSecSignatureFactory;
import iaik.xml.crypto.dsig.XSecSignedInfo;
import iaik.xml.crypto.dsig.XSecXMLObject;
import iaik.xml.crypto.utils.KeySelectorImpl;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;
import iaik.xml.crypto.xades.impl.dom.properties.XAdESTypes.QualifyingPropertiesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.XAdESTypes.XAdESTimeStampImpl;
import iaik.xml.crypto.xades.timestamp.TimeStampProcessor;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DOMXAdESSignature implements XAdESSignature {

    private static final String PROCESSOR_KEY = "iaik.xml.crypto.xades.timestamp.TimeStampProcessor";

    private final XSecSignatureFactory factory;
    private final XMLSignature jdk;
    private final XSecSignedInfo signedInfo;
    /** The ds:Signature element once signed or when unmarshalled. */
    private Element element;
    private DOMValidateContext context;

    public DOMXAdESSignature(XSecSignatureFactory factory, XMLSignature jdk) {
        this.factory = factory;
        this.jdk = jdk;
        this.signedInfo = new XSecSignedInfo(jdk.getSignedInfo());
    }

    public DOMXAdESSignature(XSecSignatureFactory factory, XMLSignature jdk, Element element, DOMValidateContext context) {
        this(factory, jdk);
        this.element = element;
        this.context = context;
        registerIds(context, element);
        bindSignedInfo();
    }

    private void bindSignedInfo() {
        Element si = child(element, "SignedInfo");
        if (si != null) {
            signedInfo.bind(si);
        }
    }

    /** Makes every Id attribute below root (root included) resolvable through the context. */
    static void registerIds(DOMCryptoContext context, Element root) {
        if (root.hasAttributeNS(null, "Id") && !root.getAttributeNS(null, "Id").isEmpty()) {
            root.setIdAttributeNS(null, "Id", true);
            if (context != null) {
                context.setIdAttributeNS(root, null, "Id");
            }
        }
        for (Element child : children(root, null)) {
            registerIds(context, child);
        }
    }

    /** Unmarshals a ds:Signature nested in this one (a XAdES counter signature). */
    XMLSignature unmarshalNested(Element signatureElement) throws MarshalException {
        DOMValidateContext nested = new DOMValidateContext(context != null && context.getKeySelector() != null
                ? context.getKeySelector() : new KeySelectorImpl(), signatureElement);
        if (context != null) {
            nested.setBaseURI(context.getBaseURI());
            nested.setURIDereferencer(context.getURIDereferencer());
        }
        return factory.unmarshalXMLSignature(nested);
    }

    // ---- XMLSignature ----

    @Override
    public boolean validate(XMLValidateContext validateContext) throws XMLSignatureException {
        if (validateContext == null) {
            throw new NullPointerException("validateContext is null");
        }
        boolean valid = jdk.getSignatureValue().validate(validateContext);
        for (Object ref : signedInfo.getReferences()) {
            valid &= ((Reference) ref).validate(validateContext);
        }
        return valid;
    }

    @Override
    public KeyInfo getKeyInfo() {
        return jdk.getKeyInfo();
    }

    @Override
    public SignedInfo getSignedInfo() {
        return signedInfo;
    }

    /** Once the signature has its DOM, each ds:Object is also the DOMStructure of its element. */
    @Override
    public List getObjects() {
        List<Element> elements = element == null ? null : children(element, "Object");
        List<?> objects = jdk.getObjects();
        if (elements == null || elements.size() != objects.size()) {
            return objects;
        }
        List<XMLObject> result = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            result.add(new XSecXMLObject((XMLObject) objects.get(i), elements.get(i)));
        }
        return result;
    }

    @Override
    public String getId() {
        return jdk.getId();
    }

    @Override
    public SignatureValue getSignatureValue() {
        return jdk.getSignatureValue();
    }

    /** Copies the XAdES properties into the target document (Ids registered), then signs with the JDK. */
    @Override
    public void sign(XMLSignContext signContext) throws MarshalException, XMLSignatureException {
        DOMSignContext domContext = (DOMSignContext) signContext;
        Node parent = domContext.getParent();
        Document doc = parent.getNodeType() == Node.DOCUMENT_NODE ? (Document) parent : parent.getOwnerDocument();
        for (Object object : jdk.getObjects()) {
            for (Object content : ((XMLObject) object).getContent()) {
                if (content instanceof XAdESStructure) {
                    XAdESStructure structure = (XAdESStructure) content;
                    Element live = (Element) doc.importNode(structure.getElement(), true);
                    structure.setElement(live);
                    registerIds(domContext, live);
                }
            }
        }
        jdk.sign(signContext);
        Node next = domContext.getNextSibling();
        element = (Element) (next != null ? next.getPreviousSibling() : parent.getLastChild());
        bindSignedInfo();
    }

    @Override
    public KeySelectorResult getKeySelectorResult() {
        return jdk.getKeySelectorResult();
    }

    @Override
    public boolean isFeatureSupported(String feature) {
        return jdk.isFeatureSupported(feature);
    }

    // ---- XAdES ----

    private Element qualifyingPropertiesElement() {
        if (element == null) {
            return null;
        }
        for (Element object : children(element, "Object")) {
            for (Element content : children(object, "QualifyingProperties")) {
                if (content.getNamespaceURI() != null && content.getNamespaceURI().startsWith("http://uri.etsi.org/01903/")) {
                    return content;
                }
            }
        }
        return null;
    }

    @Override
    public QualifyingProperties getQualifyingProperties() {
        Element qp = qualifyingPropertiesElement();
        if (qp != null) {
            return new QualifyingPropertiesImpl(qp, this);
        }
        if (element == null) {
            for (Object object : jdk.getObjects()) {
                for (Object content : ((XMLObject) object).getContent()) {
                    if (content instanceof QualifyingProperties) {
                        return (QualifyingProperties) content;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void appendSignatureTimeStamp(SignatureTimeStamp ts, DOMExtensionContext ctx)
            throws MarshalException, XMLSignatureException {
        XAdESTimeStampImpl stamp = (XAdESTimeStampImpl) ts;
        addTimeStamp(stamp, canonicalize(ctx, stamp.canonicalization(), signatureElement("SignatureValue")), ctx);
    }

    /**
     * SigAndRefsTimeStamp covers the signature value, the signature time-stamps and the
     * certificate/revocation references; RefsOnlyTimeStamp the references alone.
     */
    @Override
    public void appendValidationRefsTimeStamp(XAdESTimeStamp ts, DOMExtensionContext ctx)
            throws MarshalException, XMLSignatureException {
        XAdESTimeStampImpl stamp = (XAdESTimeStampImpl) ts;
        Element usp = unsignedSignatureProperties();
        List<Element> parts = new ArrayList<>();
        if (ts instanceof SigAndRefsTimeStamp) {
            parts.add(signatureElement("SignatureValue"));
            parts.addAll(children(usp, "SignatureTimeStamp"));
        }
        for (String name : new String[] {"CompleteCertificateRefs", "CompleteRevocationRefs",
            "AttributeCertificateRefs", "AttributeRevocationRefs"}) {
            parts.addAll(children(usp, name));
        }
        ByteArrayOutputStream input = new ByteArrayOutputStream();
        for (Element part : parts) {
            input.writeBytes(canonicalize(ctx, stamp.canonicalization(), part));
        }
        addTimeStamp(stamp, input.toByteArray(), ctx);
    }

    /**
     * The archive time-stamp input: the referenced data as digested, then SignedInfo, SignatureValue,
     * KeyInfo, every unsigned signature property so far and the other ds:Object elements.
     */
    @Override
    public void appendArchiveTimeStamp(ArchiveTimeStamp ts, DOMExtensionContext ctx)
            throws MarshalException, XMLSignatureException {
        XAdESTimeStampImpl stamp = (XAdESTimeStampImpl) ts;
        String c14n = stamp.canonicalization();
        Element usp = unsignedSignatureProperties();
        ByteArrayOutputStream input = new ByteArrayOutputStream();
        DOMValidateContext refContext = new DOMValidateContext(new KeySelectorImpl(), signatureElement(null));
        refContext.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
        refContext.setBaseURI(ctx.getBaseURI());
        if (ctx.getURIDereferencer() != null) {
            refContext.setURIDereferencer(ctx.getURIDereferencer());
        }
        for (Iterator<Map.Entry<String, Element>> i = ctx.iterator(); i.hasNext();) {
            Map.Entry<String, Element> id = i.next();
            NamedNodeMap attributes = id.getValue().getAttributes();
            for (int a = 0; a < attributes.getLength(); a++) {
                Attr attr = (Attr) attributes.item(a);
                if (attr.getValue().equals(id.getKey())) {
                    refContext.setIdAttributeNS(id.getValue(), attr.getNamespaceURI(), attr.getLocalName());
                }
            }
        }
        XMLSignature fresh = factory.jdk().unmarshalXMLSignature(refContext);
        registerIds(refContext, element);
        for (Object ref : fresh.getSignedInfo().getReferences()) {
            ((Reference) ref).validate(refContext);
            try (InputStream digested = ((Reference) ref).getDigestInputStream()) {
                if (digested == null) {
                    throw new XMLSignatureException("No data for reference " + ((Reference) ref).getURI());
                }
                input.writeBytes(digested.readAllBytes());
            } catch (IOException e) {
                throw new XMLSignatureException(e);
            }
        }
        for (String name : new String[] {"SignedInfo", "SignatureValue", "KeyInfo"}) {
            Element part = signatureElement(name);
            if (part != null) {
                input.writeBytes(canonicalize(ctx, c14n, part));
            }
        }
        for (Element property : children(usp, null)) {
            input.writeBytes(canonicalize(ctx, c14n, property));
        }
        Element qp = qualifyingPropertiesElement();
        for (Element object : children(element, "Object")) {
            if (qp == null || qp.getParentNode() != object) {
                input.writeBytes(canonicalize(ctx, c14n, object));
            }
        }
        addTimeStamp(stamp, input.toByteArray(), ctx);
    }

    private Element signatureElement(String localName) throws XMLSignatureException {
        if (element == null) {
            throw new XMLSignatureException("The signature has not been signed or unmarshalled");
        }
        return localName == null ? element : child(element, localName);
    }

    /** The live UnsignedSignatureProperties element, created (with UnsignedProperties) when missing. */
    private Element unsignedSignatureProperties() throws MarshalException, XMLSignatureException {
        signatureElement(null);
        Element qp = qualifyingPropertiesElement();
        if (qp == null) {
            throw new MarshalException("The signature has no xades:QualifyingProperties");
        }
        Element up = child(qp, "UnsignedProperties");
        if (up == null) {
            up = create(qp.getOwnerDocument(), XADES, "UnsignedProperties");
            declareNamespaces(up, qp);
            qp.appendChild(up);
        }
        Element usp = child(up, "UnsignedSignatureProperties");
        if (usp == null) {
            usp = create(qp.getOwnerDocument(), XADES, "UnsignedSignatureProperties");
            declareNamespaces(usp, up);
            up.insertBefore(usp, up.getFirstChild());
        }
        return usp;
    }

    /** Asks the context's time-stamp processor for a token and adds the property with it. */
    private void addTimeStamp(XAdESTimeStampImpl stamp, byte[] input, DOMExtensionContext ctx)
            throws MarshalException, XMLSignatureException {
        Object processor = ctx.get(PROCESSOR_KEY);
        if (!(processor instanceof TimeStampProcessor)) {
            throw new XMLSignatureException("No time-stamp processor under " + PROCESSOR_KEY);
        }
        byte[] token;
        try {
            TimeStampToken tst = ((TimeStampProcessor) processor).timeStamp(input);
            if (tst == null) {
                throw new XMLSignatureException("The time-stamp processor returned no token");
            }
            token = tst.getDEREncoded();
        } catch (TimeStampTokenException e) {
            throw new XMLSignatureException(e);
        }
        Element usp = unsignedSignatureProperties();
        Element live = (Element) usp.getOwnerDocument().importNode(stamp.getElement(), true);
        Element encapsulated = add(live, "EncapsulatedTimeStamp", Base64.getEncoder().encodeToString(token));
        setAttribute(encapsulated, "Id", stamp.encapsulatedTimeStampId);
        declareNamespaces(live, usp);
        usp.appendChild(live);
        stamp.setElement(live);
        registerIds(ctx, live);
    }

    /**
     * Canonicalizes an element as a subtree: a copy in a document of its own carries the namespace
     * declarations in scope at the original, so the result equals that of the element in place.
     */
    static byte[] canonicalize(XMLCryptoContext ctx, String algorithm, Element e) throws XMLSignatureException {
        if (e == null) {
            throw new XMLSignatureException("Missing element for the time-stamp input");
        }
        Document doc = newDocument();
        Element copy = (Element) doc.importNode(e, true);
        doc.appendChild(copy);
        for (Node n = e.getParentNode(); n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
            NamedNodeMap attributes = n.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr a = (Attr) attributes.item(i);
                if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI())
                        && !copy.hasAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, a.getLocalName())) {
                    copy.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, a.getName(), a.getValue());
                }
            }
        }
        try {
            TransformService c14n = TransformService.getInstance(algorithm, "DOM");
            c14n.init((TransformParameterSpec) null);
            OctetStreamData out = (OctetStreamData) c14n.transform(new DOMNodeSetData(new Traverser(doc, true, true)), ctx);
            try (InputStream in = out.getOctetStream()) {
                return in.readAllBytes();
            }
        } catch (GeneralSecurityException | IOException | javax.xml.crypto.dsig.TransformException e1) {
            throw new XMLSignatureException(e1);
        }
    }
}
