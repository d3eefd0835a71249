package com.ixtero.forms.api;

import org.w3c.dom.Node;

/** A node of an XML content. Paths are XPath expressions relative to the node. */
public interface XMLNode {

	public Node getW3CNode();

	public void setValue(String path, Object value) throws FormsException;

	public void setValue(String path, XMLNode value) throws FormsException;

	public void setValue(String path, String value) throws FormsException;

	public XMLNode appendChild(XMLNode node);

	public XMLNode detachChild(XMLNode node) throws FormsException;

	public XMLNode getParent();

	public XMLNode cloneNode();
}
