/*
 * Adapts a MessageElement to the ParsedContent interface. Field lookups go through the element's
 * own path access, and serialization writes its encoded value as UTF-8 bytes. Expression
 * evaluation is not supported.
 */
package com.ixtero.forms.engine.content;

import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.ParsedContent;
import com.aldazo.symphonia3.ElementCollection;
import com.aldazo.symphonia3.MessageElement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

public class SymphoniaContent implements ParsedContent {

	private final MessageElement element;

	public SymphoniaContent(MessageElement element) {
		this.element = element;
	}
	
	@Override
	public String getFieldValue(String fieldName) throws FormsException {
		MessageElement fieldElement = element.getElementAt(fieldName);
		// A missing field gives null rather than an exception.
		return fieldElement == null ? null : fieldElement.getValue();
	}

	@Override
	public List getFieldValues(String fieldName) throws FormsException {
		// As in the XML content, the firstOnly flag limits the list to the first value when it is
		// set.
		boolean firstOnly = DefaultXMLContentFactory.firstOnly; 
		ElementCollection elements = element.getElementCollection(fieldName);
		List fieldValues = new LinkedList();
		for (int i = 0; i < elements.count(); i++) {
			fieldValues.add(elements.getElementAt(i).getValue());
			if (firstOnly)
				break;
		}
		return fieldValues;
	}

	@Override
	public void writeToStream(OutputStream stream) throws IOException {
		stream.write(element.getEncodedValue().getBytes("UTF-8"));
	}

	@Override
	public InputStream getStream() throws IOException {
		// The whole encoded value becomes a byte array up front, holding the same bytes that
		// writeToStream emits.
		return new ByteArrayInputStream(element.getEncodedValue().getBytes("UTF-8"));
	}

	public boolean evaluate(String booleanExpression) throws FormsException {
		throw new UnsupportedOperationException("SymphoniaContent does not support evaluation of expressions. You should transform into xml content before evaluating.");
	}

}
