/*
 * Reads an element's value by joining all of its direct text children, separated by CRLF, and
 * parsing the result by type code.
 */
package com.aldazo.mapper.xml;

import org.w3c.dom.Node;

public class ElementTextReferent extends NodeValueReferent
{
	public ElementTextReferent(int typeCode, Node owner)
	{
		ownerNode = owner;
		String value = new String();
		// The loop leaves textNode null, so a later write appends a new text child.
		for (textNode = ownerNode.getFirstChild();
			textNode != null; textNode = textNode.getNextSibling())
				if (textNode.getNodeType() == Node.TEXT_NODE)
				{
					if (value.length() != 0)
						value = value + "\r\n";
					value += textNode.getNodeValue();
				}
		if (value.length() == 0)
			m_value.setEmpty();
		else
			super.parseValue(typeCode, value);
	}
}
