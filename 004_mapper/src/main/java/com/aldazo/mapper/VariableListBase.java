/*
 * Base for variable lists: items holds one slot per variable, filled lazily through the subclass's
 * createItem, and indexByName maps names to slot indexes for lookup by name.
 */
package com.aldazo.mapper;

import java.util.ArrayList;
import java.util.HashMap;

abstract class VariableListBase implements IVariableList
{
	protected ArrayList items = new ArrayList();
	protected HashMap indexByName = new HashMap();
	
	public final int getCount()
	{
		return items.size();
	}
	
	public final IVariable getItem(int index)
	{
		if (index < 0)
		{
			throw new BadParameterException("Specified index " 
				+ index + " is less than zero");
		}
		
		if (index >= items.size())
		{
			throw new BadParameterException("Specified index " 
				+ index + " is too high");
		}
		
		IVariable item = (IVariable)items.get(index);
		
		// A null slot means the variable is not yet created; loadItem builds it and stores it, so
		// later calls reuse it.
		return (item != null) ? item : loadItem(index);
	}
	
	public final IVariable getItem(String name)
	{
		Integer index = (Integer)indexByName.get(name);
		
		if (null == index)
		{
			// The name map is rebuilt from getVariableNames only when its size differs from the
			// item count, so a miss against a complete map throws without a rebuild.
			if (items.size() != indexByName.size())
			{
				ArrayList names = getVariableNames();
				
				indexByName.clear();
				
				for (int i = 0; i < names.size(); i++)
				{
					String s = (String)names.get(i);
					
					indexByName.put(s, new Integer(i));
				}
			}
			
			index = (Integer)indexByName.get(name);
		}
		
		if (index != null)
			return getItem(index.intValue());
		else
			throw new BadParameterException("Specified component " + name 
				+ " could not be found");
	}
	
	final IVariable loadItem(int index)
	{
		IVariable item = createItem(index);
		
		items.set(index, item);
		
		return item;
	}
	
	abstract IVariable createItem(int index);
	
	public abstract ArrayList getVariableNames();
}
