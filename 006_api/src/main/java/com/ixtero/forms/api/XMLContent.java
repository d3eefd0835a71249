package com.ixtero.forms.api;

import java.util.List;

import org.w3c.dom.Document;

/**
 * Content that is an XML document: parsed content whose fields are XPath
 * expressions (the submission engine reads replies as ParsedContent).
 */
public interface XMLContent extends ParsedContent {

	public Document getDocument() throws FormsException;

	public XMLNode getNode(String path) throws FormsException;

	public String getFieldValue(String path) throws FormsException;

	public List getFieldValues(String path) throws FormsException;

	public boolean evaluate(String booleanExpression) throws FormsException;
}
