/*
 * Exposes each entry of a ParameterList as a variable that is built only on first access, with
 * names read straight from the table.
 */
package com.aldazo.mapper;

import com.aldazo.mapper.expression.GlobalStatement;
import com.aldazo.mapper.expression.ParameterList;

import java.util.ArrayList;

final class ComponentVariableList extends VariableListBase
{
	private ParameterList table;

	ComponentVariableList(ParameterList table)
	{
		this.table = table;
		
		// One null slot per table entry lets the base class fill items lazily through createItem,
		// keeping the item count equal to the table size.
		super.items.ensureCapacity(this.table.size());
		
		for (int i = 0; i < this.table.size(); i++)
		{
			super.items.add(null);
		}
	}

	public final ArrayList getVariableNames()
	{
		ArrayList names = new ArrayList();
		
		for (int i = 0, count = table.size(); i < count; i++)
		{
			names.add(table.get(i).getName());
		}
		
		return names;
	}

	final IVariable createItem(int index)
	{
		GlobalStatement sgs = table.get(index);
		
		return new ReferentVariable(sgs.getReferent());
	}
}
