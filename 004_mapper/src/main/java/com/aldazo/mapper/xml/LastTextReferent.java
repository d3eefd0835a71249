/*
 * Reads an element's value from its last child, but only when that child is a text node. Otherwise
 * the value is empty and textNode stays null, so a later write appends new text.
 */
package com.aldazo.mapper.xml;

import org.w3c.dom.Node;

public class LastTextReferent extends NodeValueReferent
{
	public LastTextReferent(int typeCode, Node owner)
	{
		ownerNode = owner;
		textNode = null;
		textNode = ownerNode.getLastChild();
		if (textNode != null && textNode.getNodeType() == Node.TEXT_NODE)
			super.parseValue(typeCode, textNode.getNodeValue());
		else
		{
			textNode = null;
			m_value.setEmpty();
		}
	}
}
