/*
 * Describes a named type as an ordered list of ColumnDescriptor items plus a type name, a
 * qualifier and flags. addItem builds a descriptor and appends it, while size and item read the
 * list back by position.
 */
package com.aldazo.mapper.expression;

import java.util.Vector;

final class TypeDef
{
	/**
	 * Items keep insertion order, so index i returns the i-th descriptor added, and Vector.get
	 * throws for an index outside 0 to size minus one.
	 */
	protected Vector items; // of column descriptors
	protected String name;
	protected String typeName;
	protected String qualifier;
	protected int flags;

	TypeDef (String Name, String TypeName, String Qualifier, int Flags)
	{
		this.items = new Vector();
		this.name = Name;
		this.typeName = TypeName;
		this.qualifier = Qualifier;
		this.flags = Flags;
	}

	final ColumnDescriptor addItem (String Name, String Qualifier, int AutoNumber, int Precision, int Scale, int Type, int Size, boolean IsRequired)
	{
		ColumnDescriptor ColumnDescriptor = new ColumnDescriptor (Name, Qualifier, AutoNumber, Precision, Scale, Type, Size, IsRequired);
		this.items.add (ColumnDescriptor);
		// The returned object is the same descriptor that was just stored in the list.
		return ColumnDescriptor;
	}

	final int size()
	{
		return this.items.size();
	}

	final ColumnDescriptor item (int Index)
	{
		return (ColumnDescriptor) this.items.get (Index);
	}

	final int getFlags()
	{
		return this.flags;
	}

	final String getName()
	{
		return this.name;
	}

	final String getTypeName()
	{
		return this.typeName;
	}
}
