/*
 * Presents a Collection referent as an array variable: counts, item access and edits go to the
 * collection, and each returned element is wrapped in the variable class matching its referent
 * kind. Append, clear, removal and the primitive item type turn a MappingAbortException into
 * IllegalOperationException.
 */
package com.aldazo.mapper;

import com.aldazo.mapper.expression.MappingAbortException;
import com.aldazo.mapper.rimu.Collection;
import com.aldazo.mapper.rimu.Referent;

final class ReferentArrayVariable implements IVariableArray
{
	private Collection collection;
	
	ReferentArrayVariable(Referent referent)
	{
		this.collection = (Collection)referent;
	}
	
	public final int getSupportedOperations()
	{
		return collection.getSupportedOperations();
	}
	
	public final int getCount()
	{
		return collection.getSize();
	}
	
	public final IVariableValue getItem(int index)
	{
		// Valid indexes run from 0 to getSize()-1; anything else is rejected with
		// BadParameterException before the collection is read.
		if (index < 0)
		{
			throw new BadParameterException("Specified index " 
				+ index + " is less than zero");
		}
		
		if (index >= collection.getSize())
		{
			throw new BadParameterException("Specified index " 
				+ index + " is too high");
		}
		
		// A fresh wrapper is made on every call; nothing is cached here.
		return wrapReferent(collection.getReferent(index));
	}
	
	/**
	 * Uses the same kind-to-type codes as ReferentVariable.getType; unknown kinds fall back to 0.
	 */
	public final int getArrayItemType()
	{
		// map the referent kind to the variable type
		switch (collection.getArrayItemType())
		{	
		case 4: // variant context
			return 2;
		case 2: // struct context
			return 1;
		case 3: // collection
			return 3;
		case 1: // primitive
			return 0;
		}
		
		return 0;
	}
	
	public final String getTypeName()
	{
		return ((Referent)collection).getTypeName();
	}
	
	/**
	 * Both null (4) and empty (5) item kinds report 0, and an unknown kind gives -1.
	 */
	public final int getArrayItemPrimitiveType()
	{
		try
		{
			// map the value kind to the primitive type
			switch (collection.getArrayItemPrimitiveType())
			{
				case 6: // binary
					return 5;
				
				case 0: // boolean
					return 4;
				
				case 2: // double
					return 3;
				
				case 5: // empty
					return 0;
				
				case 1: // integer
					return 2;
				
				case 4: // null
					return 0;
				
				case 3: // string
					return 1;
			}
		}
		catch (MappingAbortException ex)
		{
			throw new IllegalOperationException("This array does not hold primitive types");
		}
		
		return -1;
	}
	
	public final IVariableValue append()
	{
		try
		{
			return wrapReferent(collection.append());
		}
		catch (MappingAbortException ex)
		{
			throw new IllegalOperationException("Cannot append items to this array");
		}
	}
	
	public final void clear()
	{
		try
		{
			collection.clear();
		}
		catch (MappingAbortException ex)
		{
			throw new IllegalOperationException("Cannot clear this array");
		}
	}
	
	public final void removeAt(int index)
	{
		try
		{
			// Same index range as getItem, checked before removal is attempted.
			if (index < 0)
			{
				throw new BadParameterException("Specified index " 
					+ index + " is less than zero");
			}
			
			if (index >= collection.getSize())
			{
				throw new BadParameterException("Specified index " 
					+ index + " is too high");
			}
			
			collection.removeAt(index);
		}
		catch (MappingAbortException ex)
		{
			throw new IllegalOperationException("Cannot remove items from this array");
		}
	}
	
	public final int getType()
	{
		return 3;
	}
	
	/**
	 * Returns null for an unknown referent kind, so getItem and append can return null.
	 */
	private final IVariableValue wrapReferent(Referent referent)
	{
		switch (referent.getType())
		{
		case 4: // variant context
			return new VariantVariable(referent);
		case 2: // struct context
			return new StructVariable(referent);
		case 3: // collection
			return new ReferentArrayVariable(referent);
		case 1: // primitive
			return new PrimitiveVariableValue(referent);
		}
		
		return null;
	}
}
