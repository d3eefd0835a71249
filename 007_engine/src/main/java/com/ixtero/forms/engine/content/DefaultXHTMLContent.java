/*
 * Wraps an XMLContent and forwards serialization, document access, field lookup and boolean
 * evaluation to it unchanged. Node access is the only behaviour that differs from the wrapped
 * content.
 */
package com.ixtero.forms.engine.content;

import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.XHTMLContent;
import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.XMLNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.w3c.dom.Document;

/** Default implementation of an xhtml content object. */
public class DefaultXHTMLContent implements XHTMLContent {
	
	/** Contains the XML content delegated to. */
	private final XMLContent content;

	/**
	 * The wrapped content is required, and a null argument is rejected here so the forwarding
	 * methods never meet a null delegate.
	 */
	public DefaultXHTMLContent(XMLContent content) {
		if (content == null) {
			throw new IllegalArgumentException("Content cannot be null.");
		}
		this.content = content;
	}
	
	/** Inherits javadoc. */
	public XMLNode getNode(String path) {
		// Node access is refused for every path, even though the wrapped content could answer it;
		// field values and the whole document remain reachable through the other methods.
		throw new IllegalStateException("Cannot access internal struture of XHTMLForm.");
	}
	
	/** Inherits javadoc. */
	@Override
	public void writeToStream(OutputStream ostream) throws IOException {
		content.writeToStream(ostream);
	}

	/** Inherits javadoc. */
	public Document getDocument() throws FormsException {
		return content.getDocument();
	}
	
	/** Inherits javadoc. */
	public String getFieldValue(String path) throws FormsException {
		return content.getFieldValue(path);
	}
	
	/** Inherits javadoc. */
	@Override
	public InputStream getStream() throws IOException {
		return content.getStream();
	}
	
	/** @see Object#toString() */
	@Override
	public String toString() {
		return content.toString();
	}
	
	/** Inherits javadoc. */
	public List getFieldValues(String path) throws FormsException {
		return content.getFieldValues(path);
	}

	/** Inherits javadoc. */
	public boolean evaluate(String booleanExpression) throws FormsException {
		return content.evaluate(booleanExpression);
	}
}
