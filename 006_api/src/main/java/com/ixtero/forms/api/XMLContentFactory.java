package com.ixtero.forms.api;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;

/** Creates XML content. */
public interface XMLContentFactory {

	public XMLContent createXMLContent();

	public XMLContent createXMLContent(Document document);

	public XMLContent createXMLContent(InputStream stream) throws IOException, FormsException;

	public XMLContent createXMLContent(String xml) throws FormsException;
}
