// Stands in for iaik.xml.crypto.dom.DOMNodeSetData of the IAIK XML security library: a JSR 105
// node-set over an iterator of DOM nodes (written from the project's callers).
package iaik.xml.crypto.dom;

import java.util.Iterator;

import javax.xml.crypto.NodeSetData;

public class DOMNodeSetData implements NodeSetData {

    private final Iterator nodes;

    public DOMNodeSetData(Iterator nodes) {
        this.nodes = nodes;
    }

    @Override
    public Iterator iterator() {
        return nodes;
    }
}
