/*
 * Hands out a ReferentContext's entries one at a time as Monikers, reading the owner's size field
 * and entry list live on each call.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Moniker;
import com.aldazo.mapper.rimu.MonikerEnum;

/**
 * MonikerIterator class iterates through the monikers of a ReferentContext
 *
 */

class MonikerIterator
	implements MonikerEnum
{
	int						index;

	private final ReferentContext owner;

	MonikerIterator(ReferentContext owner)
	{
		super();
		this.owner = owner;
		this.index = 0;
	}

	public boolean hasMoreElements()
	{
		return this.index < this.owner.size;
	}

	public Moniker nextElement()
	{
		// Post-increment returns the current entry and then advances the cursor by one.
		return (Moniker)ReferentContext.getEntries(this.owner).get(this.index++);
	}
}
