/*
 * Wraps ReferentContext lookups so that a missing referent is created and stored instead of
 * failing. When the inherited lookup throws RimuError, the moniker's type info chooses what to
 * create: 1 gives a RefValue, 2 or 4 give a nested auto-creating context, 3 gives a ReferentArray,
 * and 0 raises an invalid-index error.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Moniker;
import com.aldazo.mapper.rimu.RefValue;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;

final class AutoCreatingContext extends ReferentContext
{
	AutoCreatingContext (String name)
	{
		super (name);
	}

	AutoCreatingContext (String name, int size)
	{
		super (name, size);
	}

	public final Referent getReferent (Moniker moniker)
	{
		try
		{
			return super.getReferent (moniker);
		}
		catch (RimuError error)
		{
			// Create a missing referent according to the moniker's type info
			Referent referent = null;

			if (moniker.getTypeInfo() == 0)
			{
				throw new RimuError (2031, 1, "Invalid Index, when trying to retrieve " + moniker);
			}

			if (moniker.getTypeInfo() == 1)
			{
				referent = new RefValue();
			}
			else if (moniker.getTypeInfo() == 2)
			{
				referent = new AutoCreatingContext (super.name + "." + moniker);
			}
			else if (moniker.getTypeInfo() == 4)
			{
				referent = new AutoCreatingContext (super.name + "." + moniker);
			}
			else if (moniker.getTypeInfo() == 3)
			{
				// Unlike the nested contexts, no dot separates this name from the moniker's text
				// before "[]" is appended.
				referent = new ReferentArray (super.name + moniker + "[]");
			}

			// Any other type info value leaves referent null, and that null is stored and
			// returned.
			this.setReferent (moniker, referent);

			return referent;
		}
	}

}
