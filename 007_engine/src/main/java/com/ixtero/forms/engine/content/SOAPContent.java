package com.ixtero.forms.engine.content;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.FormsException;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

/** Models object containing SOAP content. */
public interface SOAPContent extends Content {

	/** Gets the embedded message. */
	public SOAPMessage getSOAPMessage();	

	/** Inherits javadoc. */
	@Override
	public void writeToStream(OutputStream ostream) throws IOException;

	/** Gets the DOM document of the message. */
	public Document getDocument() throws FormsException;

}
