package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Referent;

import java.io.EOFException;

/**
 * A element of the parsed mapper's main body, the base class for 
 * PcfValueSymbol, PcfReferenceSymbol and PcfGroupSymbol
 */

public abstract class PcfSymbol
{
public final static int KIND_SCALAR = 0;

public final static int KIND_LIST = 1;

public final static int KIND_REFERENCE = 2;

public final static int KIND_GROUP = 3;

/**
 * The name of the symbol
 */
protected String name;

/**
 * Its position within surrounding context to retrieve value.
 */
protected int position;

/**
 * Constructor for PcfSymbol.
 */
protected PcfSymbol(String name,int position)
{
	super();
	this.name = name;
	this.position = position;
}

/**
 * Create a referent of type corresponding to the symbol type.
 * Derived classes override this to do the work.
 */
abstract Referent createReferent(String name);

/**
 * Return the kind of this symbol
 */
public abstract int getKind();

/**
 * Return the PCF version storage specifier for this symbol.  Derived
 * classes implement this function to return the correct value.
 */
abstract int getStorageType();

/**
 * Read the type information for this symbol and its dependents.  Only the type
 * ID numbers for children are saved, actual symbol references are resolved by
 * link().  Derived classes implement this function.
 */
abstract boolean readBody(PcfDataInput source,PcfFile PcfFile)
	throws EOFException;

/**
 * Read a type from the given stream: its position, name and kind.
 */
static PcfSymbol read(PcfDataInput source)
	throws EOFException
{
	int position = source.readInt();
	String name = source.readString();
	switch(source.readByte())
	{
		case KIND_SCALAR: // 0
			return new PcfValueSymbol(name,true,position);
		case KIND_LIST: // 1
			return new PlainReferentType(name,position);
		case KIND_REFERENCE: // 2
			return new PcfReferenceSymbol(name,position);
		case KIND_GROUP: // 3
			return new ArrayReferentType(name,position);
	}
	// Read failed, probably a corrupt file
	return null;
}

/**
 * Signal to the symbol that it must resolve the reference to its dependent symbols.
 * Derived classes implement this function.
 */
abstract boolean link(PcfFile file);

/**
 * return symbol's name
 */
public final String getName()
{
	return this.name;
}

/**
 * return position used in ScopeEntry
 */
final int getPosition()
{
	return this.position;
}
}
