package com.aldazo.mapper.expression;

/**
 * Methods that a client of XmlParser must implement to receive notifications of
 * parsing events
 */

interface XmlHandler
{
	void endDocument();

	void endElement(String name);

	void characters(String chars);
	
	void startDocument();

	void startElement(String name, AttributeMap attributes);
}
