/*
 * Growable array of referents that creates missing elements on first access and picks the element
 * type from a kind code.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.RefValue;
import com.aldazo.mapper.rimu.Referent;

final class ReferentArray extends RepeatCollection
{
	ReferentArray(String name)
	{
		super(name);
	}

	public final Referent getReferent(int index, int kind)
	{
		Referent referent = null;
		if (index < super.referents.size())
		{
			referent = (Referent) super.referents.get(index);
		}
		// A slot past the current size, or one holding null, is filled and stored. Kinds 2 and 4
		// create an auto-creating context and kind 3 a nested array, each named with its index, so
		// index 2 of array a becomes a[2].
		if (referent == null)
		{
			if (kind == 1)
			{
				referent = new RefValue();
			}
			else if (kind == 2)
			{
				referent = new AutoCreatingContext(super.name + "[" + index + "]");
			}
			else if (kind == 4)
			{
				referent = new AutoCreatingContext(super.name + "[" + index + "]");
			}
			else if (kind == 3)
			{
				referent = new ReferentArray(super.name + "[" + index + "]");
			}
			this.setReferent(index, referent);
		}
		return referent;
	}
}
