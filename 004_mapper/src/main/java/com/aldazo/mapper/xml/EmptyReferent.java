/*
 * Referent for a field with no content, whose boolean value records whether its node exists. Only
 * boolean assignments are accepted, and removeIfEmpty detaches the node from its parent once that
 * value is false.
 */
package com.aldazo.mapper.xml;

import com.aldazo.mapper.rimu.RefValue;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;
import com.aldazo.mapper.rimu.ValueObject;

import org.w3c.dom.Node;

final class EmptyReferent extends RefValue
{
	EmptyReferent(Node owner)
	{
		this.node = owner;		
	    // A null owner starts as false, so removeIfEmpty would try to remove it.
	    m_value.setValue(owner != null);
	}

	public final ValueObject getReferentValue()
	{
		return m_value;
	}

	public final void setReferentValue(boolean aValue)
	{
	    m_value.setValue(aValue);
	}

	public final void setReferentValue(int aValue)
	{
		throw new RimuError(2781,
			"Cannot assign an integer to an Empty field");
	}

	public final void setReferentValue(double aValue)
	{
		throw new RimuError(2781,
			"Cannot assign an double to an Empty field");
	}

	public final void setReferentValue(String aValue)
	{
		throw new RimuError(2781,
			"Cannot assign an string to an Empty field");
	}

	public final void setReferentValue(ValueObject aValue)
	{
		// Type 0 is boolean, the same code that parseValue and the NodeValueReferent setters use
		// for booleans.
		if (aValue.type() != 0)
			throw new RimuError(2781,
				"Invalid type to assign to an Empty field");
		setReferentValue(aValue.booleanValue());
	}

	public final String getName()
	{
		return "#EmptyExists";
	}

	public final Node getNode()
	{
		return node;
	}

	public final Referent asReferent()
	{
		return this;
	}

	final void removeIfEmpty()
	{
		if (!m_value.booleanValue())
		{
			// Every throwable is discarded, so the value stays false and the call simply returns.
			try { node.getParentNode().removeChild(node); } // if not in DOM
			catch (Throwable e) {}
		}
	}

	protected Node node;
}
