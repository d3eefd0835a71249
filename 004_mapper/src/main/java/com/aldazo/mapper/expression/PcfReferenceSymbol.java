package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Referent;

import java.io.EOFException;

/**
 * Represents a symbol that refers to another symbol by its type id.
 */

final class PcfReferenceSymbol
	extends PcfSymbol
{
	/**
	 * The referenced symbol.
	 */
	private PcfSymbol target;

	/**
	 * Id of the target type, resolved by link().
	 */
	private int targetId;

	/**
	 * Constructor for a local reference symbol
	 */
	PcfReferenceSymbol(String name,PcfSymbol target)
	{
		super(name,0);
		this.target = target;
	}

	/**
	 * Constructor for use by local type symbol reader
	 */
	PcfReferenceSymbol(String name,int position)
	{
		super(name,position);
	}

	/**
	 * Create array referent for this symbol
	 */
	final Referent createReferent(String name)
	{
		return new ArrayValue(this,name);
	}

	/**
	 * Return the kind of this symbol
	 */
	public final int getKind()
	{
		return KIND_REFERENCE;
	}

	/**
	 * Return the storage identifier
	 */
	final int getStorageType()
	{
		return 3;
	}

	/**
	 * Read the reference's symbol number
	 */
	final boolean readBody(PcfDataInput source,PcfFile PcfFile)
		throws EOFException
	{
		this.targetId = source.readInt();
		return true;
	}

	/**
	 * Lookup the target of the reference
	 */
	final boolean link(PcfFile file)
	{
		// resolve the target by searching the given Pcf file
		this.target = file.getDataTypes().findById(this.targetId);
		return this.target != null;
	}

	/**
	 * Return the target of this reference.
	 */
	public final PcfSymbol getTarget()
	{
		return this.target;
	}
}
