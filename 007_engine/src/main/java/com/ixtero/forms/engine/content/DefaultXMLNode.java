package com.ixtero.forms.engine.content;

import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.XMLNode;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The implementation of a node when using the content model of a default xml
 * document. It delegates to a W3C DOM Document for all implementation.
 * 
 */
public class DefaultXMLNode implements XMLNode {

	/** The node that is represented. */
	private final Node node;
	
	/**
	 * Creates a default node from a DOM node. 
	 * 
	 * @param node the DOM node delegated to.
	 */
	public DefaultXMLNode(Node node) {
		assert node != null;
		this.node = node;
	}	
	
	/** Inherits javadoc. */
	public void setValue(String path, Object value) throws FormsException {
		if (value == null)
		{
			setValue(path, (String)null);
			if (!DefaultXMLContentFactory.firstOnly) {
				return;
			}
			return;
		}
		setValue(path, value.toString());
	}
	/** Inherits javadoc. */
	public void setValue(String path, XMLNode value) throws FormsException {
		if (value == null)
		{
			replaceChildren(selectNode(path), null);
			if (!DefaultXMLContentFactory.firstOnly) {
				return;
			}
			return;
		}
		replaceChildren(selectNode(path), value.getW3CNode());	
	}	
	/** Inherits javadoc. */
	public void setValue(String path, String value) throws FormsException {

		Node node = selectNode(path);

		if (value == null)
		{
			replaceChildren(node, null);
			if (!DefaultXMLContentFactory.firstOnly) {
				return;
			}
		}
		replaceChildren(node, node.getOwnerDocument().createTextNode(value));
	}

	/** Removes the children and attaches the new value node as a child. */
	private void replaceChildren(Node node, Node value) {
		boolean firstOnly = DefaultXMLContentFactory.firstOnly;
		NodeList children = node.getChildNodes();
		// The child list is live, so always remove the current first child.
		while (children.getLength() > 0) {
			if (node.removeChild(children.item(0)) == null) {
				throw new IllegalStateException();
			}
			if (firstOnly)
				break;
		}
		if (value != null) {
			node.appendChild(value);
		}
	}

	/** Selects a node or throws an exception if none is found. */
	private Node selectNode(String node) throws FormsException {
		Node result;
		try {
			result = XPathAPI.selectSingleNode(this.node, node);
		} catch (TransformerException e) {
			throw new FormsException("There was an error retrieving node '" + node + "'.", e);
		}
		if (result == null) {
			throw new FormsException("No node exists at path '" + node + "'.");
		}
		return result;
	}

	/** Inherits javadoc. */
	public XMLNode appendChild(XMLNode node) {
		org.w3c.dom.Node result = node.getW3CNode();
		return new DefaultXMLNode(this.node.appendChild(result));
	}

	/** Inherits javadoc. */
	@Override
	public org.w3c.dom.Node getW3CNode() {
		return node;
	}
	
	/** Inherits javadoc. */
	public XMLNode detachChild(XMLNode node) throws FormsException {
		if (node == null) {
			return null;
		}
		org.w3c.dom.Node result = this.node.removeChild(node.getW3CNode());
		if (result == null) {
			return null;
		}
		return new DefaultXMLNode(result);
	}

	/** Inherits javadoc. */
	public XMLNode getParent() {
		org.w3c.dom.Node result = node.getParentNode();
		if (result == null) {
			return null;
		}
		return new DefaultXMLNode(result);
	}

	/** Inherits javadoc. */
	public XMLNode cloneNode() {
		return new DefaultXMLNode(node.cloneNode(true));
	}

	/** Logic for equality is the node deeply equals another node. */
	@Override
	public boolean equals(Object other) {
		if (other == null || !(other instanceof XMLNode)) {
			return false;
		}
		return getW3CNode().isEqualNode(((XMLNode) other).getW3CNode());
	}

	/** Hash code from the type and name of the underlying DOM node. */
	@Override
	public int hashCode() {
		Node n = getW3CNode();
		String name = n.getNodeName();
		return 31 * n.getNodeType() + (name == null ? 0 : name.hashCode());
	}
}
