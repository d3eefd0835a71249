/*
 * Writes attributes onto one output element and hands out value referents bound to those attribute
 * nodes. The constructor copies every optional attribute declared in the type onto the element,
 * using the spec's label as its value. lookupReferent serves the name "#EmptyExists" with a single
 * lazily built EmptyReferent; for any other name it finds or creates the attribute node and wraps
 * it. reset lets that marker remove itself if empty, resets each child collection, then clears the
 * item list.
 */
package com.aldazo.mapper.xml;

import com.aldazo.mapper.rimu.Moniker;
import com.aldazo.mapper.rimu.Referent;

import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class AttributesContext extends AbstractContext {

	/**
	 * Stays null until the first "#EmptyExists" lookup, then is reused; reset gives it the chance
	 * to remove the element if it stayed empty.
	 */
	protected EmptyReferent emptyMarker = null;
    
    AttributesContext(Node newNode, ElementType newType,
            StringBuffer newNamespaceUri) {
        super(newNode, newType, newNamespaceUri);

        Element element = (Element) node;
        // The name and value iterators of the same map advance in lockstep, so each name is paired
        // with its own spec.
        Iterator itName = type.attributes.keySet().iterator();
        Iterator itSpec = type.attributes.values().iterator();
        
        while(itName.hasNext()) {
        	String attrName = (String) itName.next();
        	NodeSpec attrSpec = (NodeSpec) itSpec.next();
        	
        	// Only optional attributes are written up front; the others are created on demand in
        	// lookupReferent.
        	if(attrSpec.optional) {
        		element.setAttribute(attrName, attrSpec.label);
        	}
        }        
    }

    public final Referent getReferent(Moniker moniker) {
        return lookupReferent(moniker);
    }

    public final Referent lookupReferent(Moniker moniker) {
        String name = moniker.toString();

 		// Every "#EmptyExists" lookup returns the same EmptyReferent instead of touching any
 		// attribute.
 		if (name.compareTo("#EmptyExists") == 0) {
            if (emptyMarker == null) {
                emptyMarker = new EmptyReferent(node);
            }
            return emptyMarker;
        }

        NodeSpec attr = type.getAttribute(name);
        String attrName = DomUtil.stripPrefix(name, node);

        Node n2 = (Node) node.getAttributes().getNamedItem(attrName);
        
        // A missing attribute is created empty and attached now, so the returned referent always
        // writes into a node that belongs to this element.
        if (n2 == null) {
            org.w3c.dom.Document document = node.getOwnerDocument();
            org.w3c.dom.Attr aAttribute = document.createAttribute(attrName);
            
            ((Element) node).setAttributeNode(aAttribute);
            n2 = (Node)aAttribute;
        }
        
        // The value type is the declared attribute's index passed through mapType; this local
        // hides the inherited type field for the rest of the method.
        int type = NodeValueReferent.mapType(attr.index);
        return new NodeValueReferent(type, n2, null);
  
    }

    public final Referent referentAt(int index) {
    	return null;
    }
    
    public final Node getFirstNode() {
        return node;
    }

    /**
     * Returns the DOM node of the first filled slot at or after start, so new elements can be
     * inserted before it. enclosedFlag is true only when that node came from the start slot
     * itself. For example, with start 2, slots 2 and 3 empty and slot 4 filled, it returns slot
     * 4's node with the flag false; with no filled slot it returns null and callers append.
     */
    public final Node nodeFrom(int start, BooleanFlag enclosedFlag) {
        
        for (int i = start; i < children.size(); ++i) {
            NodeSource item = (NodeSource) children.get(i);
           
        	if (item == null) {
                   continue;
            } else {
                Node n = item.getFirstNode();
                if (n == null) {
                       continue;
                } else {
                       enclosedFlag.flag = (i == start);
                       return n;
                }
            }
        }

        enclosedFlag.flag = false;
        return null;
    }

    public final void reset() {
        // The empty marker is handled before the children are reset and the slots cleared.
        if (emptyMarker != null) {
            emptyMarker.removeIfEmpty();
        }
        int size = children.size();
        for (int i = 0; i < size; ++i) {
          if (children.get(i) != null) {
             ((XmlCollection)children.get(i)).reset();
          }
        }      

        clearItems();
    }
}
