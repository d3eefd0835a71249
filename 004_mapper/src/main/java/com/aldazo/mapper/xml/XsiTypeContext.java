/*
 * Writes an element whose concrete type is chosen by an xsi:type attribute. lookupReferent returns
 * the stored ElementContext when the moniker names the current type. A new name first empties the
 * element of all children and attributes if a type was already set, then writes xsi:type, declares
 * the xsi namespace and stores a fresh ElementContext in the single slot.
 */
package com.aldazo.mapper.xml;

import com.aldazo.mapper.rimu.Moniker;
import com.aldazo.mapper.rimu.Referent;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A class for realising context members which has an xsi:type attribute on 
 * the element, and versions of the element.
 */

final class XsiTypeContext extends AbstractContext {

	/**
	 * Null until the first lookup; optionalFieldExists matches only this name.
	 */
	protected String xsiType;

	XsiTypeContext() {
	}

	XsiTypeContext(Node newNode, ElementType newType, StringBuffer newNamespaceUri) {

		super(newNode, newType, newNamespaceUri);
		initItems(1);

	}

	public final Referent getReferent(Moniker moniker) {

		return lookupReferent(moniker);
	}

	public final boolean optionalFieldExists(Moniker moniker) {		
		return moniker.toString().equals(xsiType);		
	}

	public final Node nodeFrom(int start, BooleanFlag enclosedFlag) {		
		// Ignores start and asks the parent for the insertion point of this context's own slot.
		return parent.nodeFrom(index, enclosedFlag);
	}

	public final void reset() {
		flushChildren();
	}

	public final Referent lookupReferent(Moniker moniker) {
		if (moniker.toString().equals(xsiType)) {
			return ((NodeSource) children.get(0)).asReferent();
		}

		ElementType newType = type.getChild(moniker.toString());
		Element element = (Element) node;
		
		
		// Switching types discards everything the previous type wrote; removing item 0 repeatedly
		// works because the live lists shrink after each removal.
		if (xsiType != null && xsiType.length() != 0) {
			//Clear the tree and start again.
			//remove child nodes
			long length = node.getChildNodes().getLength();
			for (long i=0; i<length; i++) {
				node.removeChild(node.getChildNodes().item(0));
			}
			
			//remove attributes 
			length = element.getAttributes().getLength();
			for (long i=0; i<length; i++) {
				Node attr = element.getAttributes().item(0);
				element.removeAttributeNode((Attr) attr);
			}
		}
		

		xsiType = moniker.toString();

		
		element.setAttribute("xsi:type", xsiType);
		ensureXsiNamespace();

		children.set(0, new ElementContext(node, newType, namespaceUri));
		return ((NodeSource) children.get(0)).asReferent();
	}

	public final Referent referentAt(int index) {
		
		return null;
	}

	public final Node getFirstNode() {
		return node;
	}

}
