/*
 * Yields at most one moniker: the child currently selected in a SelectedStructure, typed with that
 * child's kind.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Moniker;
import com.aldazo.mapper.rimu.MonikerEnum;

class SingleMonikerEnum implements MonikerEnum
{
	int index;
	private final SelectedStructure structure;

	SingleMonikerEnum (SelectedStructure structure)
	{
		this.structure = structure;
		this.index = SelectedStructure.currentIndexOf (this.structure);
	}

	public boolean hasMoreElements()
	{
		// A negative index, either from construction or set by nextElement, ends the enumeration.
		return this.index >= 0;
	}

	public Moniker nextElement()
	{
		int index = this.index;
		// The index is cleared before the moniker is built, so the next hasMoreElements call
		// returns false.
		this.index = -1;
		return new NamedMoniker (index, SelectedStructure.typeOf (this.structure).getChildType (index).getKind());
	}
}
