/*
 * Keeps validation errors in an array that grows on demand, where itemCount counts the leading
 * slots in use. Code in the package adds, merges, clears or drops the last error, while public
 * callers only read the count and the items by index.
 */
package com.aldazo.symphonia3;

/** Contains collection of validation errors
*/
public final class ValidationErrorCollection 
{
	private ValidationError[] items;
	private int itemCount=0;
	
	ValidationErrorCollection()
	{
		// Starts with room for 40 errors, and clear goes back to this size by replacing the array.
		items = new ValidationError[40];
	}

	final void clear()
	{
		itemCount=0;
		items = new ValidationError[40];
	}

	public final ValidationError item(int i)
	{
		if (i<0)
			throw new BadParameterException(new StringBuffer().append("Specified index ").append(i).append(" is less than zero").toString());
		else if(i>=items.length)
			throw new BadParameterException(new StringBuffer().append("Specified index ").append(i).append(" is too high").toString());
		else
			return items[i];
	}

	/// Appends an error, growing the array when full
	final void add(ValidationError ve)
	{
		if(ve==null)
			return;

		if(itemCount>=items.length)
		{
			// Grows 20 slots past the current count, so a full 40-slot array becomes 60.
			ValidationError[] tmp=new ValidationError[itemCount+20];
			System.arraycopy(items, 0, tmp, 0, itemCount);
			items=tmp;
		}

		items[itemCount]=ve; // take over the object
		itemCount++;
	}

	final void addAll(ValidationErrorCollection rhs)
	{
		if(rhs==null)
			return;

		// Grows to exactly the combined count, so 40 plus 5 gives 45. The errors are copied by
		// reference, so both collections share the same objects.
		if(itemCount+rhs.itemCount>=items.length)
		{
			ValidationError[] tmp=new ValidationError[itemCount+rhs.itemCount];
			System.arraycopy(items, 0, tmp, 0, itemCount);
			items=tmp;
		}

		for(int k=0; k<rhs.itemCount; k++)
		{
			items[itemCount]=rhs.items[k]; // take over the object
			itemCount++;
		}
	}

	public final int count()
	{
		return itemCount;
	}

	final void removeLast()
	{
		// Clears the freed slot so this array no longer holds the removed error.
		itemCount--;
		items[itemCount]=null;
	}
}
