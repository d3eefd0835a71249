package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Collection;
import com.aldazo.mapper.rimu.Ref;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;
import com.aldazo.mapper.rimu.ValueObject;

import java.util.ArrayList;

/**
 * RepeatCollection class is the implementer of mapper run-time collection
 */
public class RepeatCollection extends Collection
{
/**
 * Name of the collection
 */
protected String						name;

/**
 * List of referents in the collection
 */
protected ArrayList						referents = new ArrayList();
/**
 * Construct a RepeatCollection with specified name
 * 
 * @param name ---- name of collection
 */
public RepeatCollection(String name)
{
	super();
	
	this.name = name;
}

/**
 * Return the number of referents in the collection
 * 
 * @return int ---- number of referents in the collection
 */
public final int getSize()
{
	return this.referents.size();
}

/**
 * Return the referent at specified index
 * 
 * @param index ---- index of the referent to retrieve
 * @return Referent ---- referent at given index
 */
public final Referent getReferent(int index)
{
	Referent	referent = (Referent)this.referents.get(index);
	if (referent == null)
	{
		throw new RimuError(2017,"Invalid Index");
	}
	return referent;
}

/**
 * Return the referent at specified two indices
 * 
 * @param secondIndex ---- second index
 * @param index ---- index of the referent to retrieve
 * @return Referent ---- referent at given indices
 */
public Referent getReferent(int index,int secondIndex)
{
	return this.getReferent(index);
}

/**
 * Return the value of the referent with specified index
 * 
 * @param index ---- index of the referent to retrieve
 * @return ValueObject ---- value object of the referent
 */
public final ValueObject getReferentValue(int index)
{
	return ((Ref)this.getReferent(index)).getReferentValue();
}

/**
 * Set the referent to the specified index
 * 
 * @param index ---- index of referent to set
 * @param referent ---- referent to set
 */
public final void setReferent(int index,Referent referent) 
{
	this.referents.set(index,referent);
}

/**
 * Return the name of collection
 * 
 * @return String ---- name of collection
 */
public final String getName()
{
	return this.name;
}

/**
 * Return a string that is supposed to represent contents of the collection.
 * Not supported, throws an exception.
 */
public final String getEncodedValue()
{
	throw new RimuError(3999,"Cannot call getEncodedValue on local repeat");
}

/**
 * see whether the collection is null, return false
 * 
 * @return boolean ---- false
 */
public final boolean isThisNull()
{
	return false;
}

/**
 * see whether the collection is empty, return false
 * 
 * @return boolean ---- false
 */
public final boolean isThisEmpty()
{
	return false;
}

/**
 * see whether the referent at specified index is null
 * 
 * @param index ---- index of a referent in the collection
 * @return boolean ---- true if referend at index is null, false otherwise
 */
public final boolean isNull(int index)
{
	return this.getReferent(index).isThisNull();
}

/**
 * see whether the referent at specified index is empty
 * 
 * @param index ---- index of a referent in the collection
 * @return boolean ---- true if referend at index is empty, false otherwise
 */
public final boolean isEmpty(int index)
{
	return this.getReferent(index).isThisEmpty();
}

/**
 * supported value operation code
 * 
 * @return int ---- 0, no operations supported
 */
public final int getSupportedOperations()
{
	return 0;
}

/**
 * Clear all elements in the collection
 * 
 * not supported
 */
public final void clear() 
{
	throw new MappingAbortException();
}

/**
 * append a new referent into the collection
 * 
 * not supported
 */
public final Referent append()
{
	throw new MappingAbortException();
}

/**
 * remove an element from specified index of the collection
 * 
 * not supported
 */
public final void removeAt(int index)
{
	throw new MappingAbortException();
}

/**
 * Return the type of elements in the collection
 * 
 * @return int ---- type
 */
public final int getArrayItemType()
{
	return 2;
}

/**
 * Return the primitive type of elements in the collection
 * 
 * could not return primitive type
 */
public final int getArrayItemPrimitiveType()
{
	throw new MappingAbortException();
}

public final String getTypeName()
{
	return this.name;
}
}
