package com.aldazo.mapper.expression;

import java.io.EOFException;
import java.util.ArrayList;

/**
 * Represents a group within the symbol table.
 */

abstract class PcfGroupSymbol
	extends PcfSymbol
{
	/**
	 * The group's child symbols.
	 */
	private ArrayList children = new ArrayList();

	/**
	 * Constructor for group with the given name and position.
	 */
	protected PcfGroupSymbol(String name,int cursor)
	{
		super(name,cursor);
	}
	
	/**
	 * Read the members of the group.
	 */
	final boolean readBody(PcfDataInput source,PcfFile PcfFile)
		throws EOFException
	{
		// read the members
		ScopeEntry member;
		this.children = new ArrayList();
		int childCount = source.readInt();
		for (int index = 0;index < childCount;index++)
		{
			member = new ScopeEntry(this);
			if (!member.name.readFrom(source,PcfFile))
			{
				return false;
			}
			member.index = source.readInt();
			this.children.add(member);
		}
		return true;
	}

	/**
	 * Get the index of the named child, or -1 if it doesn't exist
	 */
	final int indexOfChild(String name)
	{
		int size = this.children.size();
		for (int entry = 0;entry < size;++entry)
		{
			if (((ScopeEntry)this.children.get(entry)).name.toString().equals(name))
			{
				return entry;
			}
		}
		return -1;
	}

	/**
	 * Get the resolved type of the child at the given index
	 */
	final PcfSymbol getChildType(int index)
	{
		return ((ScopeEntry)this.children.get(index)).type;
	}

	/**
	 * Report the number of children in the group.
	 */
	public final int getChildCount()
	{
		return this.children.size();
	}

	/**
	 * Return the childName with the given index.  Returns null if the index is
	 * out-of-bounds.
	 */
	public final String getChildName(int i)
	{
		if (i >= 0 && i < this.children.size())
		{
			return ((ScopeEntry)this.children.get(i)).name.toString();
		}
		return null;
	}

	/**
	 * Resolve the reference to nested symbols in the given PCF file.
	 */
	final boolean link(PcfFile file)
	{
		ScopeEntry member;
		// resolve the children references
		int size = this.children.size();
		for (int memberIndex = 0;memberIndex < size;++memberIndex)
		{
			member = (ScopeEntry)this.children.get(memberIndex);
			member.type = file.getDataTypes().findById(member.index);
			if (member.type == null)
			{
				return false;
			}
		}
		return true;
	}
}
