package org.chiba.xml.util;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Stand-in for the DOM helpers of the Chiba XForms library (not on Maven Central):
 * only the members the forms engine (007 xml/DomUtil) calls, written on plain W3C DOM.
 */
public class DOMUtil {

	/** The first child element with the given node name, or null. */
	public static Node getFirstChildByTagName(Node parent, String tagName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tagName)) {
				return n;
			}
		}
		return null;
	}

	/** The next sibling that is an element, or null. */
	public static Element getNextSiblingElement(Node node) {
		for (Node n = node.getNextSibling(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) n;
			}
		}
		return null;
	}

	/** The first text (or CDATA) child of the node, or null. */
	public static Node getTextNode(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				return n;
			}
		}
		return null;
	}

	public static void removeAllChildren(Node node) {
		while (node.getFirstChild() != null) {
			node.removeChild(node.getFirstChild());
		}
	}

	/** Copies the attributes of {@code from} that the filter accepts (all if null) onto {@code to}. */
	public static void copyAttributes(Element from, Element to, NodeFilter filter) {
		NamedNodeMap attributes = from.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			if (filter == null || filter.acceptNode(attribute) == NodeFilter.FILTER_ACCEPT) {
				to.setAttributeNodeNS((org.w3c.dom.Attr) to.getOwnerDocument().importNode(attribute, true));
			}
		}
	}
}
