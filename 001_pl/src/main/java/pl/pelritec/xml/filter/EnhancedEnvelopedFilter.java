package pl.pelritec.xml.filter;

import iaik.xml.filter.impl.dsig.FilterIterator;
import iaik.xml.filter.impl.dsig.SkipException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Enhanced version of the original {@code EnvelopedFilter} class.<br>
 *
 * This version is able to handle correctly multiple signatures (identified by {@code ds:Signature}) within one document. See {@link #isInsideSignature(Node)}
 *
 */
public class EnhancedEnvelopedFilter extends FilterIterator {

    private final static Logger logger = LogManager.getLogger(EnhancedEnvelopedFilter.class);

    /**
     * Nodes already found not to be inside a signature.<br>
     *
     * The {@link #isInsideSignature(Node)} method iterates through the ancestors of a node and checks whether any of them is a signature element
     * (identified by {@code ds:Signature}). To improve the performance of this part, the {@code visited} set stores the nodes found outside a signature.
     * If the parent of a node is found in {@code visited} set, the node itself is added to {@code visited} set without further checks. This assumes that
     * the calls of the {@link #isInsideSignature(Node)} are not run concurrently and the previous results are not cleared.
     */
    private Set<Node> visited = new HashSet<Node>();

    /**
     * Null or blank: any ds:Signature ancestor excludes a node. Otherwise only a signature whose
     * Id attribute equals this value does.
     */
    private String signatureId = null;

    /**
     * Constructor.
     *
     * @param iterator
     * {@link Iterator} to iterate over the filtered set.
     *
     * @param signatureId id of the signature element taking part in enveloped tranform (if set). Can be empty/
     * null.
     */
    public EnhancedEnvelopedFilter(Iterator iterator, String signatureId) {

        super(iterator);
        this.signatureId = signatureId;
    }

    /**
     * @see iaik.xml.filter.impl.dsig.FilterIterator#skip(java.lang.Object)
     */
    protected boolean skip(Object object) throws SkipException {

        if (object instanceof Node) {
            // Items that are not DOM nodes are always kept.
            return isInsideSignature((Node) object);
        }

        return false;
    }

    /**
     * Returns the parent element of a node.
     *
     * @param node
     * {@link Node} whose parent element is wanted.
     *
     * @return owner element of an attribute, parent {@link Element} of <em>node</em>, or <code>null</code> if the parent is not an element.
     */
    private Element getParentElement(Node node) {
        // In DOM an attribute has no parent node, so the walk continues from its owner element.
        if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
            return ((Attr)node).getOwnerElement();
        }

        Node parent = node.getParentNode();
        if (parent == null) {
            return null;
        }

        // A Document or other non-element parent ends the ancestor walk.
        return parent.getNodeType() == Node.ELEMENT_NODE ? (Element)parent : null;
    }

    /**
     * Determines if the given Node is a XML signature element, a descendant of an element of type XML signature or it is Attribute of the signature element
     *
     * @param node
     * {@link Node} to be inspected.
     *
     * @return <code>true</code> if the given Node is a XML signature element, a descendant of an element of type XML signature, otherwise, <code>false</code>.
     */
    private boolean isInsideSignature(Node node) {
        
        // A signature element itself is skipped when no signatureId is set or when its Id matches.
        if ("http://www.w3.org/2000/09/xmldsig#".equals(node.getNamespaceURI()) && "Signature".equals(node.getLocalName())
                && (StringUtils.isBlank(signatureId)
                        || (node instanceof Element && signatureId.equals(((Element) node).getAttribute("Id"))))) {
            return true;
        }

        // get first parent and from there use it to get other parents
        Element parent = getParentElement(node);
        
        // Uses the cache: once a parent is known to be outside, its children are too. This only
        // helps when parents are tested before their children. A null parent is never cached.
        if (visited.contains(parent)) {
            visited.add(node);
            return false;
        }
        while (parent != null) {
            if ("http://www.w3.org/2000/09/xmldsig#".equals(parent.getNamespaceURI()) && "Signature".equals(parent.getLocalName())) {
                // parent is signature
                if (StringUtils.isBlank(signatureId)) {
                    // no signature id given, no need for performing further checks
                    return true;
                }
                // DOM returns an empty string for a missing attribute, so a signature without Id
                // never matches a non-blank id.
                String id = parent.getAttribute("Id");
                if (signatureId.equals(id)) {
                    return true;
                }
            }
            // The walk goes on past signatures with another Id, so a matching signature further up
            // still excludes the node.
            parent = getParentElement(parent);
        }
        // Only nodes found outside are cached. Skipped nodes are not, so their descendants walk
        // the full chain again.
        visited.add(node);
        return false;
    }
}
