/*
 * Collects SAX problems as Error entries in a list supplied by the caller, and never rethrows.
 * Errors and fatal errors also set the hadError flag that hasError reports.
 */
package com.aldazo.mapper;

import java.util.LinkedList;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

final class XmlErrorCollector
implements ErrorHandler
{
	protected boolean hadError = false;
	protected LinkedList errors;

	XmlErrorCollector(LinkedList errors)
	{
		this.errors = errors;
	}

	final boolean
	hasError()
	{
		return this.hadError;
	}

	public final void
	error(SAXParseException e)
	throws SAXException
	{
		this.hadError = true;
		this.errors.addLast(new Error(e.getMessage(), "", 2, 1, 5001));
	}

	public final void
	fatalError(SAXParseException e)
	throws SAXException
	{
		this.hadError = true;
		this.errors.addLast(new Error(e.getMessage(), "", 2, 2, 5001));
	}

	public final void
	warning(SAXParseException e)
	throws SAXException
	{
		// Warnings are recorded, but hasError stays false.
		this.errors.addLast(new Error(e.getMessage(), "", 2, 0, 5001));
	}
}
