package com.ixtero.forms.api;

import org.w3c.dom.Node;

/** A node of an XML content. */
public interface XMLNode {

	public Node getW3CNode();
}
