/*
 * Growable array whose slots are created lazily from the owner's target symbol. Reads, appends and
 * writes all go through getReferent, which pads the list with nulls and fills a slot when it is
 * first asked for.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Collection;
import com.aldazo.mapper.rimu.Ref;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;
import com.aldazo.mapper.rimu.ValueObject;

import java.util.ArrayList;

final class ArrayValue
    extends Collection
{
	private PcfReferenceSymbol owner;
	private ArrayList items = new ArrayList();
	private String name;

	ArrayValue(PcfReferenceSymbol owner, String name)
	{
		this.owner = owner;
		this.name = name;
	}

	public final int
	getSize()
	{
		return this.items.size();
	}

	public final Referent
	getReferent(int index)
	{
		// A negative index fails with RimuError 2057; any non-negative index is accepted and grows
		// the list.
		if(index < 0)
			throw new RimuError(2057,
			                    "Invalid Index " + index + " when trying to retrieve from " + this.getName(), 1);

		if(index >= items.size())
		{
			// Example: with size 0, index 2 reserves capacity 6 and appends three nulls, then only
			// slot 2 is filled, named name + "[2]".
			items.ensureCapacity((index + 1) * 2);

			for(int i=items.size();i<=index;i++)
				items.add(null);
		}

		if(items.get(index) == null)
		{
			PcfSymbol target = owner.getTarget();

			items.set(index, target.createReferent(name + "[" + index + "]"));
		}

		return (Referent)items.get(index);
	}

    /**
     * The version argument is ignored.
     */
    public final Referent
    getReferent(int index, int version)
    {
        return this.getReferent(index);
    }

    public final ValueObject
    getReferentValue(int index)
    {
        return ((Ref)this.getReferent(index)).getReferentValue();
    }


	public final String
	getEncodedValue()
	{
		throw new RimuError(2058, "Cannot call getEncodedValue on a user-created structure", 1);
	}

	public final boolean
	isNull(int index)
	{
		// An index past the end counts as not null here, yet as empty in isEmpty. An in-range null
		// slot gets filled by getReferent as a side effect.
		if (index >= this.getSize())
		{
		    return false;
		}

		return this.getReferent(index).isThisNull();
	}

	public final boolean
	isEmpty(int index)
	{
		if (index >= this.getSize())
		{
			return true;
		}

		return this.getReferent(index).isThisEmpty();
	}

	/**
	 * Copies the given referent's value into this array's own slot, creating the slot if needed.
	 * Both referents must be Ref.
	 */
	public final void
	setReferent(int index, Referent referent)
	{
		((Ref)this.getReferent(index)).setReferentValue(((Ref)referent).getReferentValue());
	}

	public final String
	getName()
	{
		return this.name;
	}

	public final boolean
	isThisNull()
	{
		return false;
	}

	public final boolean
	isThisEmpty()
	{
		// Slots that were never filled are skipped, so a list of only nulls is empty.
		for (int i = 0; i < items.size(); i++)
		{
			if ((items.get(i) != null) && (!((Referent)items.get(i)).isThisEmpty()))
			{
				return false;
			}
		}

		return true;
	}

	public final int
	getSupportedOperations()
	{
		return 7;
	}

	public final void
	clear()
	{
		items.clear();
	}

	/**
	 * Later items shift down one index but keep the names they were created with.
	 */
	public final void
	removeAt(int index)
	{
		items.remove(index);
	}

	/**
	 * Appends by asking for the slot just past the end, which getReferent then creates.
	 */
	public final Referent
	append()
	{
		return this.getReferent(getSize());
	}

	// Maps the kind of the target symbol to the item type code of this collection.
	public final int
	getArrayItemType()
	{
		switch (this.owner.getTarget().getKind())
		{
		case 0:
		{
			return 1;
		}

		case 1:
		{
			return 2;
		}

		case 2:
		{
			return 3;
		}

		case 3:
		{
			return 4;
		}

		default :
		{
			return 0;
		}
		}
	}

	public final int
	getArrayItemPrimitiveType()
	{
		// Only a target of kind 0, mapped to item type 1, has a primitive index; any other kind
		// aborts the mapping.
		if (getArrayItemType() != 1)
		{
			throw new MappingAbortException();
		}

		return ((PcfValueSymbol)this.owner.getTarget()).getIndex();
	}

	public final PcfReferenceSymbol
	getOwner()
	{
		return this.owner;
	}

	public final String
	getTypeName()
	{
		return this.owner.getName();
	}
}
