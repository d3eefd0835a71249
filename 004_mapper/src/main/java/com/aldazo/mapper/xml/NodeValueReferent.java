/*
 * Binds one typed value, held in the inherited m_value, to an XML attribute or to an element's
 * text child. The constructor parses the node's text into a boolean, int, double or string
 * according to a type code. Each setReferentValue overload updates m_value and then writes the new
 * text back into the DOM: into the held text node if there is one, otherwise into the attribute or
 * a newly appended text node. A children list sized through initItems and a typeInfo lookup
 * support indexed access by name.
 */
package com.aldazo.mapper.xml;

import com.aldazo.mapper.Mapper;
import com.aldazo.mapper.rimu.RefValue;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.ValueObject;

import java.util.ArrayList;

import org.w3c.dom.Node;

class NodeValueReferent extends RefValue implements NodeSource
{
	NodeValueReferent()
	{
		typeInfo = null;
		ownerNode = null;
		textNode = null;
	}

	/**
	 * An attribute owner supplies its own value; otherwise the given text node, or the owner's
	 * first TEXT_NODE child, is read. A missing child or empty text leaves the value empty and
	 * skips parsing.
	 */
	NodeValueReferent(int typeCode, Node owner, Node current)
	{
		ownerNode = owner;
		textNode = current;
		String value = new String();
		if (ownerNode.getNodeType() == Node.ATTRIBUTE_NODE)
		{
			value = ownerNode.getNodeValue();
			isAttribute = true;
		}
		else
		{
			if (textNode == null) // no selected child, find it
			{
				textNode = ownerNode.getFirstChild();
				while (textNode != null && textNode.getNodeType() != Node.TEXT_NODE)
					textNode = textNode.getNextSibling();
				if (textNode == null)
				{
					m_value.setEmpty();
					return;
				}
			}
			value = textNode.getNodeValue();
			if (value.length() == 0)
			{
				m_value.setEmpty();
				return;
			}
		}
		parseValue(typeCode, value);
	}

	/**
	 * Code 0 gives true for any text except exactly "0". Codes 1 and 2 trim first and fall back to
	 * 0 or NaN. Code 3 keeps the text untrimmed, 4 gives null, and 5 or any other code gives
	 * empty.
	 */
	protected void parseValue(int typeCode, String value)
	{
		switch (typeCode)
		{
		case 0:
			{
				m_value.setValue(!value.equals("0"));
				break;
			}
		case 1:
			{
				value = value.trim();
				try
				{
					int num = Integer.parseInt(value);
					m_value.setValue(num);
				}
				catch (NumberFormatException e)
				{
					m_value.setValue(0); // give zero on error
				}
				break;
			}
		case 2:
			{
				value = value.trim();
				try
				{
					double num = Double.parseDouble(value);
					m_value.setValue(num);
				}
				catch (NumberFormatException e)
				{
					m_value.setValue(Double.NaN); // give NaN on error
				}
				break;
			}
		case 3:
			{
				m_value.setValue(value);
				break;
			}
		case 4:
			{
				m_value.setNull();
				break;
			}
		case 5:
			{
				m_value.setEmpty();
				break;
			}
		default:
			{
				m_value.setEmpty();
				break;
			}
		}
	}

	protected final void writeText(String writeVal)
	{
	    if(isAttribute)
	    {
	        ownerNode.setNodeValue(writeVal);
	    }
	    else
	    {
            // The appended node is kept, so later writes update it in place instead of appending
            // again.
            textNode = ownerNode.getOwnerDocument().createTextNode(writeVal);
            textNode = ownerNode.appendChild(textNode);
	    }
	}

	public final ValueObject getReferentValue()
	{
		return m_value;
	}

	public final void setReferentValue(boolean aValue)
	{
		super.setReferentValue(aValue);
		if (textNode == null)
			writeText(aValue ? "1" : "0");
		else
			textNode.setNodeValue(aValue ? "1" : "0");
	}

	public final void setReferentValue(int aValue)
	{
		super.setReferentValue(aValue);
		if (textNode == null)
			writeText(Integer.toString(aValue));
		else
			textNode.setNodeValue(Integer.toString(aValue));
	}

	/**
	 * With an accuracy of 0.01, mvalue is 100, and 1.237 becomes floor(123.7 + 0.5) / 100 = 1.24.
	 */
	public final void setReferentValue(double aValue)
	{
		// round to the mapper's configured accuracy
		double mvalue = 1.0 / Mapper.GetDoubleAccuracy();
		double rv = Math.floor(aValue * mvalue + 0.5) / mvalue; 
		super.setReferentValue(rv);
		if (textNode == null)
			writeText(Double.toString(rv));
		else
			textNode.setNodeValue(Double.toString(rv));
	}

	public final void setReferentValue(String aValue)
	{
		super.setReferentValue(aValue);
		if (textNode == null)
			writeText(aValue);
		else
			textNode.setNodeValue(aValue);
	}

	/**
	 * Types 0 to 3 dispatch to the typed overloads. Types 4 and 5 clear the value and detach any
	 * text node, so the next write appends a fresh one. Any other type changes nothing.
	 */
	public final void setReferentValue(ValueObject aValue)
	{
		switch (aValue.type())
		{
		case 0:
			{
				setReferentValue(aValue.booleanValue());
				break;
			}
		case 1:
			{
				setReferentValue(aValue.intValue());
				break;
			}
		case 2:
			{
				setReferentValue(aValue.doubleValue());
				break;
			}
		case 3:
			{
				setReferentValue(aValue.stringValue());
				break;
			}
		case 4:
		case 5:
			{
				m_value.setEmpty();
				if (textNode != null)
				{
					ownerNode.removeChild(textNode);
					textNode = null;
				}
				break;
			}
		}
	}

	public final String getName()
	{
		// A held text node reports "#PCDATA"; attributes and text-less elements report the owner's
		// name.
		return (textNode == null) ?  ownerNode.getNodeName() : "#PCDATA";
	}

	public final Node getFirstNode()
	{
		return (textNode != null) ? textNode : ownerNode;
	}

	public final Referent asReferent()
	{
		return this;
	}

	/**
	 * Instances from the no-argument constructor have no owner and use the base encoding. An
	 * attribute encodes as name="value", and an element without text encodes as "".
	 */
	public final String getEncodedValue()
	{
		if (ownerNode == null)
			return super.getEncodedValue();
		if (ownerNode.getNodeType() == Node.ATTRIBUTE_NODE)
			return new StringBuffer(ownerNode.getNodeName()).append("=\"").
			  append(ownerNode.getNodeValue()).append("\"").toString();
		return (textNode == null) ? "" : textNode.getNodeValue();
	}

	public final boolean getRepresentsEmptyString()
	{
		if (textNode != null)
			return textNode.getNodeValue().length() == 0;
		return ownerNode.getNodeValue() == null || ownerNode.getNodeValue().length() == 0;
	}

	/**
	 * Maps one type numbering onto this class's parse codes: for example, 0 becomes string (3) and
	 * 4 becomes boolean (0). Both 3 and unknown values map to empty (5).
	 */
	static int mapType(int rimuType)
	{
		switch (rimuType)
		{
			case 0: return 3;
			case 1: return 1;
			case 2: return 2;
			case 3: return 5;
			case 4: return 0;
			default: return 5;
		}
	}

	/**
	 * Pads with nulls up to size and never shrinks the list.
	 */
	public final void initItems(int size)
	{
		children.ensureCapacity(size);
		for (int count = children.size(); count < size; count++)
			children.add(null);
	}

	/**
	 * Nulls every slot but keeps the list's length.
	 */
	public final void clearItems()
	{
		for (int count = 0; count < children.size(); count++)
			children.set(count, null);
	}

	/**
	 * Both constructors leave typeInfo null, so it must be assigned before this is called.
	 */
	public final int getIndex(String name)
	{
		return typeInfo.indexOf2(name);
	}

	protected boolean isAttribute = false;
	protected Node ownerNode;
	protected Node textNode;

	protected ElementType typeInfo = null;
	protected ArrayList children = new ArrayList();
}
