/*
 * Wraps a SAAJ SOAPMessage as content and exposes it three ways: as the message itself, as its DOM
 * document, or as serialized bytes. All byte output goes through writeToStream, and getStream and
 * toString buffer that output in memory. SOAP failures are rethrown as DOMException or
 * IOException, with the full stack trace text in the message.
 */
package com.ixtero.forms.engine.content;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

/** Default implementation of SOAP content wrapping a SOAP message. */
public class DefaultSOAPContent implements SOAPContent {

	/** The message stored. */
	private SOAPMessage message;

	public DefaultSOAPContent(SOAPMessage message) {
		this.message = message;
	}

	/** Inherits javadoc. */
	@Override
	public SOAPMessage getSOAPMessage() {
		return message;
	}

	/** Inherits javadoc. */
	@Override
	public Document getDocument() {
		try {
			// Asking for the document changes the message: an envelope without a header gets an
			// empty header added first.
			SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
			if (envelope.getHeader() == null) {
				envelope.addHeader();
			}
			// The body's owner document is preferred; if it is null, the envelope's owner document
			// is used instead.
			Document document = message.getSOAPPart().getEnvelope().getBody().getOwnerDocument();
			if (document == null) {
				document = message.getSOAPPart().getEnvelope().getOwnerDocument();
			} 
			return document;
		} catch (SOAPException e) {
			// The stack trace is printed into a buffer so it travels inside the exception text,
			// because this DOMException is built without a cause.
			ByteArrayOutputStream cstream = new ByteArrayOutputStream();
			e.printStackTrace(new PrintStream(cstream));
			throw new DOMException(DOMException.NOT_FOUND_ERR, "SOAPException occurred when getting Document from SOAPMessage." + cstream.toString()); 
		}
	}

	/** Inherits javadoc. */
	@Override
	public void writeToStream(OutputStream ostream) throws IOException {
		try {
			message.writeTo(ostream);
		} catch (SOAPException e) {
			ByteArrayOutputStream cstream = new ByteArrayOutputStream();
			// The PrintWriter autoflushes on println, so the trace reaches the buffer before it is
			// read on the next line.
			e.printStackTrace(new PrintWriter(cstream, true));
			throw new IOException("SOAPException occurred when writing SOAP message to output stream.\r\n" + cstream.toString());
		}
	}

	/** Inherits javadoc. */
	@Override
	public InputStream getStream() throws IOException {
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		writeToStream(ostream);
		return new ByteArrayInputStream(ostream.toByteArray());
	}

	/** @see Object#toString() */
	@Override
	public String toString() {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			writeToStream(stream);
			return stream.toString();
		} catch (IOException e) {
			return "IOException occurred. " + e.getMessage();
		}
	}

}
