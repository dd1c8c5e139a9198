// Stands in for iaik.xml.filter.impl.dsig.Traverser of the IAIK XML security library: all nodes of a
// DOM subtree in document order, as an XPath node-set for XML signature transforms (written from the
// project's callers).
package iaik.xml.filter.impl.dsig;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Traverser implements Iterator {

    private final boolean withComments;
    private final boolean withAttributes;
    private final Deque<Node> pending = new ArrayDeque<>();

    /**
     * @param root first node; its descendants follow in document order
     * @param withComments whether comment nodes are part of the set
     * @param withAttributes whether each element's attributes (namespace declarations included)
     *        follow the element
     */
    public Traverser(Node root, boolean withComments, boolean withAttributes) {
        this.withComments = withComments;
        this.withAttributes = withAttributes;
        if (root != null) {
            pending.push(root);
        }
    }

    @Override
    public boolean hasNext() {
        while (!pending.isEmpty() && !withComments && pending.peek().getNodeType() == Node.COMMENT_NODE) {
            pending.pop();
        }
        return !pending.isEmpty();
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Node node = pending.pop();
        for (Node child = node.getLastChild(); child != null; child = child.getPreviousSibling()) {
            pending.push(child);
        }
        if (withAttributes && node.getNodeType() == Node.ELEMENT_NODE) {
            NamedNodeMap attributes = node.getAttributes();
            for (int i = attributes.getLength() - 1; i >= 0; i--) {
                pending.push(attributes.item(i));
            }
        }
        return node;
    }
}
