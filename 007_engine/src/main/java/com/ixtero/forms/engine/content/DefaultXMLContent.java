/*
 * Wraps a parsed DOM document so it can be written out as bytes, queried with XPath and printed as
 * readable text. The document, the load-and-save implementation and a single serializer are fixed
 * in the constructor and shared by every later call. getStream builds on writeToStream, while
 * getNode, getFieldValue and getFieldValues run XPath queries against the root element and
 * evaluate runs them against the document node. getFieldValues reads the static firstOnly flag of
 * DefaultXMLContentFactory on each call.
 */
package com.ixtero.forms.engine.content;

import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.XMLNode;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipeConfiguration;
import com.ixtero.forms.engine.xml.DomUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.apache.xpath.objects.XBoolean;
import org.apache.xpath.objects.XObject;
import org.jdom.input.DOMBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * Is the default implementation of content. It represents an XML document.
 * 
 */
public class DefaultXMLContent implements XMLContent {

	/** Contains the DOM document representing the content. */
	private final Document document;

	/** Contains the implementation that should be used for traversing the document. */
	private final DOMImplementationLS implementation;
	
	/** Contains the serializer to use. */
	private final LSSerializer serializer;
	
	/**
	 * Creates a new default content instance.
	 * 
	 * @param document
	 *            Contains the document.
	 * @param implementation
	 *            Contains the implementation that allows traversal of the
	 *            document.
	 */
	public DefaultXMLContent(Document document, DOMImplementationLS implementation) {
		if (document == null) {
			throw new IllegalArgumentException("document cannot be null");
		}
		this.document = document;
		this.implementation = implementation;
		// One serializer is created here and reused for every write, so implementation must be
		// non-null or construction fails with a NullPointerException.
		serializer = implementation.createLSSerializer();	
	}

	/** Inherits javadoc. */
	@Override
	public void writeToStream(OutputStream ostream) throws IOException {
		// A fresh LSOutput per call directs the shared serializer at the caller's stream, which
		// the method does not close.
		LSOutput output = implementation.createLSOutput();
		output.setByteStream(ostream);
		serializer.write(document, output);
	}

	/** Inherits javadoc. */
	@Override
	public Document getDocument() throws FormsException {
		return document;
	}
	
	/** Inherits javadoc. */
	@Override
	public XMLNode getNode(String path) throws FormsException {
		NodeList nodes;
		try {
			// The root element is the context node, so relative paths start below the document
			// node.
			nodes = XPathAPI.selectNodeList(document.getDocumentElement(), path);
		} catch (TransformerException e) {
			throw new FormsException("There was an error trying to select the node at '" + path + "'.");
		}
		try {
			// Exactly one match is required: a path matching two nodes or none raises an exception
			// instead of picking one.
			if (nodes.getLength() > 1) {
				throw new FormsException("Attempted to select single node but found multiple nodes matching path '" + path + "'.");
			} else if (nodes.getLength() < 1) {
				throw new FormsException("Could not find node at path '" + path + "'.");
			}
		} catch (FormsException e) {
			throw e;
		}
		// The wrapper holds the live DOM node, so edits made through it change this document.
		return new DefaultXMLNode(nodes.item(0));
	}

	/** Inherits javadoc. */
	@Override
	public InputStream getStream() throws IOException {
		// The whole document is serialized into memory first, so each call returns an independent
		// stream over a complete snapshot.
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		writeToStream(ostream);
		return new ByteArrayInputStream(ostream.toByteArray());
	}
	
	/** @see Object#toString() */
	@Override
	public String toString() {
		
		boolean firstOnly = DefaultXMLContentFactory.firstOnly;		
		Format format = Format.getPrettyFormat();
		// The pretty format's separator is replaced with the platform line separator.
		format.setLineSeparator(System.getProperty("line.separator"));
		XMLOutputter outputter = new XMLOutputter(format);
		
		/** Create a JDOM document from the dom document. */
		org.jdom.Document jdocument = new DOMBuilder().build(document);
		
		/** If we have it, output as a string. */
		if (document.getDocumentElement() != null) {
			// A document with no root element, such as a freshly created empty one, prints as a
			// placeholder instead.
			return outputter.outputString(jdocument);
		} else {
			return "{empty document}";
		}
	}

	/** Inherits javadoc. */
	@Override
	public String getFieldValue(String path) throws FormsException {
		Node node;
		try {
			// The first match in document order is used, and no match returns null instead of
			// throwing, unlike getNode.
			node = XPathAPI.selectSingleNode(document.getDocumentElement(), path);
		} catch (TransformerException e) {
			throw new FormsException("There was an error getting the field at '" + path + "'");
		}
		return node == null ? null : DomUtil.getChildText(node);
	}

	/** Inherits javadoc. */
	@Override
	public List getFieldValues(String path) throws FormsException {
		boolean firstOnly = DefaultXMLContentFactory.firstOnly;
		NodeList nodes;
		try {
			nodes = XPathAPI.selectNodeList(document.getDocumentElement(), path);
		} catch (TransformerException e) {
			throw new FormsException("There was an error trying to select field values at '" + path + "'.");
		}
		List values = new LinkedList();
		for (int i = 0; i < nodes.getLength(); i++) {
			values.add(DomUtil.getStringValue(nodes.item(i)));
			// When the shared firstOnly flag is set, at most one value is returned even if several
			// nodes match.
			if (firstOnly)
				break;
		}
		return values;
	}

	/** @see XMLContent#evaluate(java.lang.String) */
	@Override
	public boolean evaluate(String booleanExpression) throws FormsException {
		XObject result;
		try {
			// The document node is the context here, not the root element as in the other queries.
			result = XPathAPI.eval(getDocument(), booleanExpression);
		} catch (TransformerException e) {
			throw new FormsException("There was a problem evaluating the expression '" + booleanExpression + "'.", e);
		}
		// Only boolean results are accepted: for example "count(//a)" yields a number and throws,
		// while "count(//a) > 0" yields a boolean.
		if (result instanceof XBoolean) {
			return ((XBoolean) result).bool();
		} else {
			throw new FormsException("The expression to evaluate must return a boolean : the expression '" + booleanExpression + "' returned a result of type " + result.getTypeString() + ".");
		}
	}
}
