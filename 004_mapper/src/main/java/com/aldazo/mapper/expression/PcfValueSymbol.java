package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.RefValue;
import com.aldazo.mapper.rimu.Referent;

import java.io.EOFException;

/**
 * Represents a named value symbol.
 */

final class PcfValueSymbol
	extends PcfSymbol
{
	/**
	 * Index of the value held by this symbol.
	 */
	private int valueIndex;

	/**
	 * Constructor for value symbol
	 */
	PcfValueSymbol(String name,boolean hasValue,int valueIndex)
	{
		super(name,hasValue?valueIndex:0);
		if (!hasValue)
		{
			this.valueIndex = valueIndex;
		}
	}

	/**
	 * Create a value referent for this symbol
	 */
	final Referent createReferent(String name)
	{
		RefValue aReferent = new RefValue();
		aReferent.setName(name);
		return aReferent;
	}

	/**
	 * Return the kind of this symbol
	 */
	public final int getKind()
	{
		return KIND_SCALAR;
	}

	/**
	 * Return the storage identifier
	 */
	final int getStorageType()
	{
		return 1;
	}

	/**
	 * Read the type of value held.
	 */
	final boolean readBody(PcfDataInput source,PcfFile PcfFile)
		throws EOFException
	{
		this.valueIndex = source.readByte();
		return true;
	}
	
	/**
	 * do nothing, no need to resolve node links
	 */
	final boolean link(PcfFile PcfFile)
	{
		return true;
	}

	/**
	 * Return the value index
	 */
	public final int getIndex()
	{
		return this.valueIndex;
	}
}
