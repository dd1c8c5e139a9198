/*
 * Filters a DOM node iterator by dropping xmldsig Signature elements and every node beneath them.
 * When a signature id is set, only the Signature whose Id attribute equals it is dropped. The
 * FilterIterator base calls skip() for each item, and items that are not Nodes always pass. Kept
 * nodes collect in seenNodes, so a child of a kept node passes after one lookup instead of a walk
 * up its ancestors.
 */
package pl.pelritec.xml.filter;

import iaik.xml.filter.impl.dsig.FilterIterator;
import iaik.xml.filter.impl.dsig.SkipException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EnhancedEnvelopedFilter extends FilterIterator {
   private static final Logger LOGGER = LoggerFactory.getLogger(EnhancedEnvelopedFilter.class);
   /**
    * Holds only nodes that passed. It is never cleared, so it grows as iteration goes on.
    */
   private Set<Node> seenNodes;
   private String signatureId;

   public EnhancedEnvelopedFilter(Iterator parentIterator, String signatureId) {
      super(parentIterator);
      this.seenNodes = new HashSet();
      this.signatureId = signatureId;
   }

   /**
    * Returning true removes obj from the filtered sequence.
    */
   protected boolean skip(Object obj) throws SkipException {
      return obj instanceof Node ? this.shouldSkipNode((Node)obj) : false;
   }

   // Skips Signature elements and everything inside them when no signature id is given or it matches.
   // Nodes that were kept are remembered so their descendants are kept without walking up again.
   private boolean shouldSkipNode(Node node) {
      if ("http://www.w3.org/2000/09/xmldsig#".equals(node.getNamespaceURI()) && "Signature".equals(node.getLocalName())
            && (StringUtils.isBlank(this.signatureId)
               || (node instanceof Element && this.signatureId.equals(((Element)node).getAttribute("Id"))))) {
         return true;
      } else {
         Element parent = this.getParentElement(node);
         // A hit means the parent was kept earlier, so no matching Signature sits above it. A null
         // parent never hits, because null is never stored.
         if (this.seenNodes.contains(parent)) {
            this.seenNodes.add(node);
            return false;
         } else {
            // Climbs the ancestors until null. A Signature with a different Id is passed over, and
            // the climb continues above it.
            while(true) {
               if (parent == null) {
                  this.seenNodes.add(node);
                  return false;
               }

               if ("http://www.w3.org/2000/09/xmldsig#".equals(parent.getNamespaceURI()) && "Signature".equals(parent.getLocalName())) {
                  if (StringUtils.isBlank(this.signatureId)) {
                     return true;
                  }

                  String id = parent.getAttribute("Id");
                  if (this.signatureId.equals(id)) {
                     return true;
                  }
               }

               parent = this.getParentElement(parent);
            }
         }
      }
   }

   // For attributes the owner element, otherwise the parent if it is an element.
   private Element getParentElement(Node node) {
      // Type 2 is ATTRIBUTE_NODE. Attributes have no parent node, so the owner element stands in.
      if (node.getNodeType() == 2) {
         return ((Attr)node).getOwnerElement();
      } else {
         Node parent = node.getParentNode();
         if (parent == null) {
            return null;
         } else {
            // Type 1 is ELEMENT_NODE. A Document parent returns null, which ends the climb.
            return parent.getNodeType() == 1 ? (Element)parent : null;
         }
      }
   }
}
