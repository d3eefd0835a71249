/*
 * Enumerates a ReferentStructure's children as NamedMoniker objects for positions 0 up to the
 * current referent count, each with kind 0.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Moniker;
import com.aldazo.mapper.rimu.MonikerEnum;

class ChildMonikerEnum implements MonikerEnum
{
	int index;
	private final ReferentStructure structure;

	ChildMonikerEnum (ReferentStructure structure)
	{
		this.structure = structure;
		this.index = 0;
	}

	public boolean hasMoreElements()
	{
		// The count is re-read on every call, so children added during enumeration are also
		// returned.
		return this.index < ReferentStructure.getReferents (this.structure).size();
	}

	public Moniker nextElement()
	{
		return new NamedMoniker (this.index++, 0);
	}
}
