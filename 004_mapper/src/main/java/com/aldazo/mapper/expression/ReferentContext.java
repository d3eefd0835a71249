package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.Moniker;
import com.aldazo.mapper.rimu.MonikerEnum;
import com.aldazo.mapper.rimu.Ref;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;
import com.aldazo.mapper.rimu.ValueObject;

import java.util.ArrayList;

public class ReferentContext extends Context
{
	protected String         name;
	protected int            size;
	protected Referent[] referents;
	protected ReferentContext parent;

	private ArrayList monikers = new ArrayList();

	/**
	 * Creates a new Context of the specified name with room for one item.
	 *
	 * @param Name
	 *             The name of this Referent.
	 */
	public ReferentContext (String Name)
	{
		super();
		this.name = Name;
		this.referents = new Referent[1];

		// add a null value
		this.monikers.add (null);
	}

	/**
	 * Creates a new Context of the specified name.
	 *
	 * @param Name
	 *             The name of this Referent.
	 * @param ContextSize
	 *             The number of items in this context.
	 */
	public ReferentContext (String Name, int ContextSize)
	{
		super();
		this.name = Name;
		this.referents = new Referent[ContextSize];

		for (int i = 0; i < ContextSize; ++i)
		{
			this.monikers.add (null);
		}
	}

	/**
	 * Retrieves the Referent indicated by the supplied
	 * Moniker.  This method should <u>never</u> return null.
	 *
	 * @param Item
	 *             The Moniker used to access the Referent.
	 * @return The Referent that is pointed to by the supplied Moniker.
	 * @see com.aldazo.mapper.rimu.Moniker
	 */
	public Referent getReferent (Moniker Item)
	{
		int offset = Item.getOffset();

		// Global variables have a negative offset
		if (offset < 0)
		{
			// If we have a parent - ask the parent to go for it
			if (this.parent != null)
			{
				return this.parent.getReferentAt (-(offset + 1));
			}

			throw new RimuError (
				2041,
				2,
				"Global variables not found when looking for " +
				Item.toString());
		}

		if ((offset >= this.referents.length) || (this.referents[offset] == null))
		{
			throw new RimuError (
				2018, "Invalid Index");
		}

		return this.referents[offset];

	}

	/**
	 * Retrieves the ValueObject indicated by the supplied Moniker.  The Referent for the
	 * supplied moniker is expected to be a Ref.
	 *
	 * @param Item
	 *             The Moniker used to access the ValueObject.
	 * @return The ValueObject stored as a Referent pointed to by the supplied Moniker.
	 * @see com.aldazo.mapper.rimu.Moniker
	 */
	public final ValueObject getReferentValue (Moniker Item)
	{
		return ( (Ref) this.getReferent (Item)).getReferentValue();
	}

	/**
	 * Adds or sets an referent indicated by the supplied Moniker
	 *
	 * @param item
	 *             The Moniker whose offset locates the supplied Referent;
	 * 			   the storage grows when the offset is beyond it.
	 * @param referent
	 *             The Referent that is stored by this Context.
	 */
	public final void setReferent (Moniker item, Referent referent)
	{
		int offset = item.getOffset();

		if (offset >= this.referents.length)
		{
			Referent[] tempReferentArray = new Referent[offset + 1];

			// Copy existing elements over to the new larger referent array
			System.arraycopy (this.referents, 0, tempReferentArray, 0,
					this.referents.length);

			this.referents = tempReferentArray;

			// Also increase the size of the moniker ArrayList
			this.monikers.ensureCapacity (offset * 2);
			while (this.monikers.size() <= offset)
			{
				this.monikers.add (null);
			}

		}

		this.referents[offset] = referent;

		// Store the moniker that represents this variable
		this.monikers.set (offset, item);
	}

	/**
	 * Determines whether the Referent pointed to by the supplied Moniker exists.
	 * <p>
	 * This method should be used whenever the existence of an optional parameter is being determined.
	 *
	 * @return <code>true</code>
	 * if the moniker has a negative (global) offset or a referent is stored at its offset,
	 * <code>false</code> otherwise.
	 */
	public final boolean optionalFieldExists (Moniker tag)
	{
		int offset = tag.getOffset();

		if (offset < 0)
		{
			return true;
		}

		return ( (offset < this.referents.length) && (this.referents[offset] != null));
	}

	/**
	 * Retrieve the stored encoded value of this context.
	 *
	 * @return The encoded value of the first referent in this context.
	 */
	public final String getEncodedValue()
	{
		return Referent.getEncodedValue (this.referents[0]);
	}

	/**
	 * Returns the name of this context.
	 *
	 * @return The name of this context.
	 */
	public final String getName()
	{
		return this.name;
	}

	/**
	 * Returns the number of Referent slots this Context contains.
	 *
	 * @return The number of Referent slots in this context.
	 */
	public final int getCount()
	{
		return this.referents.length;
	}

	/**
	 * Returns a particular Referent by index.  This method should <u>never</u> return null.
	 *
	 * @param index
	 *             the index of the Referent; negative indexes refer to the parent
	 * @return Referent
	 */
	public final Referent getReferentAt (int index)
	{
		if (index < 0)
		{
			// If we have a parent - ask the parent to go for it
			if (this.parent != null)
			{
				return this.parent.getReferentAt (-(index + 1));
			}

			throw new RimuError (
				2042,
				2,
				"Global variables not found when looking for child " + index);
		}

		if ((index >= this.referents.length) || (this.referents[index] == null))
		{
			throw new RimuError (
				2019, "Invalid Index");
		}

		return this.referents[index];
	}

	/**
	 * Sets the parent of this Context.  The parent Context is searched for an globally scoped Monikers.
	 *
	 * @param parent
	 *             The Context to define as the parent context.
	 */
	public final void setParent (ReferentContext parent)
	{
		this.parent = parent;
	}

	/**
	 * Retrieves the parent Context.
	 * This should always be <code>null</code> if {@link #setParent setParent} hasn't been called.
	 *
	 * @return The parent Context object, or <code>null</code>.
	 * @see #setParent setParent
	 */
	public final ReferentContext getParent()
	{
		return this.parent;
	}

	/**
	 * A context itself is never null.
	 *
	 * @return <code>false</code>
	 */
	public final boolean isThisNull()
	{
		return false;
	}

	/**
	 * A context itself is never empty.
	 *
	 * @return <code>false</code>
	 */
	public final boolean isThisEmpty()
	{
		return false;
	}

	/**
	 * Determines if the item referenced by this Moniker is null.
	 *
	 * <p>
	 * If an item does not exist for the supplied moniker, then an error will be thrown.
	 *
	 * @return <code>true</code>
	 * the value that is pointed to by this moniker is null,
	 * <code>false</code> if this value exists but is not null
	 */
	public final boolean isNull(Moniker moniker)
	{
		return this.getReferent (moniker).isThisNull();
	}

	/**
	 * Determines if the item referenced by this Moniker is empty.
	 *
	 * <p>
	 * If an item does not exist for the supplied moniker, then an error will be thrown.
	 *
	 * @return <code>true</code>
	 * the value that is pointed to by this moniker is empty,
	 * <code>false</code> if this value exists but is not empty
	 */
	public final boolean isEmpty(Moniker moniker)
	{
		return this.getReferent (moniker).isThisEmpty();
	}

	public final String getTypeName()
	{
		return this.name;
	}

	public final int getSize()
	{
		return this.size;
	}
	
	public final MonikerEnum getMonikers()
	{
		return new MonikerIterator(this);
	}
	
	static ArrayList getEntries(ReferentContext context)
	{
		return context.monikers;
	}
}
