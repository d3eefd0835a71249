/*
 * Builds the output DOM under one element on demand. lookupReferent maps a moniker to a child slot
 * of the element type and returns the stored child context if that slot is filled. Otherwise it
 * creates a DOM element or a collection context for the slot and stores it in children. A new
 * element goes before the first node of any later filled slot, which nodeFrom finds, so document
 * order follows the type's slot order. Attribute monikers bypass the slots and yield value
 * referents over the element's attributes. reset detaches a replaced node, recursively resets the
 * child contexts and then empties every slot.
 */
package com.aldazo.mapper.xml;

import com.aldazo.mapper.rimu.Moniker;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;

import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An ElementContext represents a place in a result tree where nodes can be
 * added. A node path is established from the root of a tree, and then
 * subsequently items can be added to, or removed from, the last node on the
 * path.
 */
class ElementContext extends AbstractContext {
    /**
     * If this node replaced another node, it's stored here.
     */
    protected Node replacedNode;

    private static final String XSI_NIL = "xsi:nil";
    private static final String XMLNS_XSI = "xmlns:xsi";
    private static final String XSI_NAMESPACE =
        "http://www.w3.org/2001/XMLSchema-instance";
    
    
    // ----------------------------------------------------------------------
    // Public Members:
    // ----------------------------------------------------------------------

    ElementContext() {
    }

    /**
     * This constructor ensures the elements and attributes declared in the
     * type are present.
     */
    ElementContext(Node newNode, ElementType newType,
            StringBuffer namespaceUri) {
        super(newNode, newType, namespaceUri);

        // With no replaced node, reset detaches nothing and nodeFrom has no fallback node, so an
        // optional context then returns null (append).
        this.replacedNode = null;
        
        // With no type there are no slots or attributes to set up, so children stays empty.
        if (newType != null) {
       		applyAttributes();
        }
    }

    /**
     * Constructs a new ElementContext that replaces the specified node.
     * 
     * @param newNode the new Node.
     * @param newType the type of the node.
     * @param newReplaced the replaced node.
     * @param namespaceUri the namespace URI.
     */
    ElementContext(Node newNode, ElementType newType, Node newReplaced,
            StringBuffer namespaceUri) {
        super(newNode, newType, namespaceUri);

        // The replaced node is the insertion point nodeFrom returns for an optional context when
        // no later slot holds a node, and it is what reset detaches from its parent.
        replacedNode = newReplaced;
        
        if (newType != null) {
        	applyAttributes();        		
        }
    }
    
    /**
     * Initializes the child nodes to be initially absent.
     */
    public final void applyAttributes() {
    	// Pads children with null entries up to one per declared element and keeps any existing
    	// entries; a null entry means that child is absent.
    	initItems(type.getSize());

        Element element = (Element) node;
        // Names and specs are read in step, relying on keySet and values of the same map iterating
        // in the same order.
        Iterator itName = type.attributes.keySet().iterator();
        Iterator itSpec = type.attributes.values().iterator();
        
        while(itName.hasNext()) {
        	String attrName = (String) itName.next();
        	NodeSpec attrSpec = (NodeSpec) itSpec.next();
        	
        	// Only attribute specs flagged optional are written here, each with its label as the
        	// value.
        	if(attrSpec.optional) {
        		element.setAttribute(attrName, attrSpec.label);
        	}
        }
    }
     

    /**
     * Delegates to lookupReferent, so repeated lookups of one moniker return the referent of the
     * same stored child context.
     */
    public final Referent getReferent(Moniker moniker) {
        return lookupReferent(moniker);
    }

    public final Referent lookupReferent(Moniker moniker) {
    	
        if (node == null) {
            throw new RimuError(2792, 1, "No " + type.name + " node to add \""
                     + moniker.toString() + "\" to");
        }
        Counter occurrence = new Counter();
        BooleanFlag optional = new BooleanFlag();
        String name = moniker.toString();

        // op is the name given to new elements and used in error messages; parseOccurrence also
        // sets optional.flag from the moniker text.
        String op = DomUtil.parseOccurrence(name,
                             occurrence, optional);

        int monikerType = moniker.getTypeInfo();
        // Type 1 monikers name attributes; lookup is strict when the type declares elements, so an
        // undeclared name then yields a LastTextReferent on the element.
        if (monikerType == 1) {
            return getAttributeReferent(name, type.getSize() != 0);
        }

        int index = getIndex(name);

        // Is it one we recognize?
        if (index == -1) {
            throw new RimuError(2793, 1,
                     "Unknown child name \"" + name + "\" under " + type.name);
        }

        // Is it already there?
        if (children.get(index) != null) {
            return ((NodeSource) children.get(index)).asReferent();
        }

        // It's not there. Create a context for it.
        boolean isExtensionRequested = name.endsWith("#");
        ElementType newType = type.getElementAt(index);
        XmlCollection newContext = null;

        // A slot the type marks as required is always built as a collection (case 3), whatever
        // type the moniker carries.
        if (type.isRequiredAt(index)) { // regardless of the moniker type
            monikerType = 3;
        }

        switch (monikerType) {
		// Plain element slot: an optional moniker gets a context on this same node and no new
		// element; otherwise a new element is inserted before the node nodeFrom returns, or
		// appended when it returns null.
		case 2:
			if (optional.flag) {
				newContext = new ElementContext(node, newType, namespaceUri);
				break;
			} else {
				BooleanFlag enclosed = new BooleanFlag();
				Node here = nodeFrom(index, enclosed);
				// enclosed means nodeFrom found a node in this very slot, although the slot was
				// just seen to be empty.
				if (enclosed.flag) {
					throw new RimuError(2794, 1,
							"Internal Error when trying to create context \""
									+ op + "\"");
				}
				Element e = node.getOwnerDocument().createElementNS(
						namespaceUri.toString(), op);

				Node newNode;
				if (here == null)
					newNode = node.appendChild(e);
				else
					newNode = node.insertBefore(e, here);
				// Occurrence 3 element types get an AttributesContext; others get an
				// ElementContext, whose constructor sets up the new element's slots and
				// attributes.
				if (newType.occurrence == 3) {
					newContext = 
						new AttributesContext(newNode, newType, namespaceUri);
				} else {
					newContext = new ElementContext(newNode, newType,
							namespaceUri);
				}
				break;
			}

		// Collections create no element here; they receive this node and build their members
		// themselves. A plain moniker gets a variant or a named sequence depending on
		// newType.extra. An optional or extension moniker gets a named choice for content type 2
		// and a variant otherwise.
		case 3:
			if (!optional.flag && !isExtensionRequested) {
				if (newType.extra) {
					newContext = 
						new VariantCollection(node, newType, op, namespaceUri);
				} else {
					newContext = 
						new NamedSequenceCollection(node, name, newType, namespaceUri);
				}
				break;
			}
			if (newType.contentType == 2) {
				newContext = 
					new NamedChoiceCollection(node, name, newType, namespaceUri);
			} else {
				newContext = 
					new VariantCollection(node, newType, namespaceUri);
			}
			break;

		// With extra set, a new element gets an XsiTypeContext that picks its type later; optional
		// or extension monikers get a placeholder element without a namespace; anything else
		// fails.
		case 4:
			if (newType.extra) {
				Node here = nodeFrom(index, new BooleanFlag());

				Element e = node.getOwnerDocument().createElementNS(
						namespaceUri.toString(), op);

				Node newNode;
				if (here == null)
					newNode = node.appendChild(e);
				else
					newNode = node.insertBefore(e, here);
				newContext = new XsiTypeContext(newNode, newType, namespaceUri);
				break;
			} else if (optional.flag || isExtensionRequested) {
				Node here = nodeFrom(index, new BooleanFlag());
				Element e = node.getOwnerDocument().createElement(
						"C__Unknown_Variant__");
				Node newNode;
				if (here == null)
					newNode = node.appendChild(e);
				else
					newNode = node.insertBefore(e, here);
				newContext = new XmlTargetVariantContext(newNode, newType, namespaceUri);
				break;
			} else {
				throw new RimuError(2795, 1,
						"Internal Error when trying to create output variant \""
								+ op + "\" under "
								+ type.name);
			}

		default:
			throw new RimuError(2796, 1,
					"Unknown Target Moniker type " + moniker.getTypeInfo()
							+ ", for Moniker " + moniker.toString()
							+ " under " + type.name);
		}

        // Recording parent and slot lets the child find its insertion point through this context's
        // nodeFrom, as XsiTypeContext does.
        newContext.setParent(this, index);
        
        newContext.setOptional(optional.flag);
        children.set(index, newContext);
        return (Referent) newContext;
    }

    public final Referent referentAt(int index) {
    
        return null;
    }

    public final Node getFirstNode() {
        return node;
    }

    /**
     * Scans slots from start for the first child context that already has a DOM node, so new
     * elements can be inserted before it. enclosedFlag is true only when that node belongs to slot
     * start itself. Example: slots [null, ctxA with no node, ctxB with nodeB] and start 0 return
     * nodeB with the flag false.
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

        // Nothing found: an optional context inserts before its replaced node, otherwise null
        // tells the caller to append.
        if (optional) {
            return replacedNode;
        } else {
            return null;
        }
    }
    
    /**
     * Detaches the replaced node, ignoring any DOM failure, then resets each present child before
     * nulling every slot; every stored child must be an XmlCollection for the cast to hold.
     */
    public final void reset() {
        // Remove the replaced node from its parent.
        try {
            if (replacedNode != null) {
                Node parentNode = replacedNode.getParentNode();
                if (parentNode != null) {
                    parentNode.removeChild(replacedNode);
                }
            }
        } catch (Throwable th) { // SUPPRESS CHECKSTYLE IllegalCatch
            // Ignore exception.
        }

        int size = children.size();

        for (int i = 0; i < size; ++i) {
            if (children.get(i) != null) {
                ((XmlCollection) children.get(i)).reset();
            }
        }
        clearItems();
    }

    /**
     * Returns the node replaced by this node.
     * 
     * @return the replaced node or null.
     */
    public final Node getReplacedNode() {
        return replacedNode;
    }

    /**
     * A declared attribute is found or created under its name with the prefix stripped, and is
     * wrapped using the attribute's index mapped to a value type; creating xsi:nil also declares
     * the xsi namespace. An undeclared name gives a LastTextReferent when strict, else the element
     * itself typed by its occurrence.
     */
    protected final NodeValueReferent getAttributeReferent(String name, boolean strict) {
        String attrName;
        int type;
        Node n2;
        NodeSpec attr = this.type.getAttribute(name);
        
        if (attr != null) {
            type = attr.index;
        	attrName = DomUtil.stripPrefix(name, node);
        	n2 = (Node) node.getAttributes().getNamedItem(attrName);

        	if (n2 == null) {
        		org.w3c.dom.Document document = node.getOwnerDocument();
        		org.w3c.dom.Attr aAttribute = document.createAttribute(attrName);

        		((Element) node).setAttributeNode(aAttribute);
        		n2 = (Node) aAttribute;

        		if (attrName.equals(XSI_NIL)) {
        			ensureXsiNamespace();
        		}
        	}
        } else {
        	if (strict) {
        		return new LastTextReferent(NodeValueReferent.mapType(this.type.occurrence), node);
        	}
        	
         	type = this.type.occurrence;
        	n2 = node;         		
        }
        
        return new NodeValueReferent(NodeValueReferent.mapType(type), n2, null);
    }

}
