package com.aldazo.symphonia3;

final class ElementCursor 
{
	private StateStack stack;
	private int index;
	StateFrame current;

	/**
	 * Creates a new cursor positioned at the first element of the stack
	 *
	 * @param stack the StateStack to walk
	 */
	ElementCursor(StateStack stack) 
	{
		this.stack = stack;
		index = 0;
		current = this.stack.get(index);
	}
 
	/**
	 * Moves to the next element; current becomes null past the last element.
	 */
	final void advance() 
	{
		index ++;
		if (index < stack.size())
			current = stack.get(index);
		else
			current = null;
	}

	/**
	 * Moves the current position backward one element
	 */
	final void retreat() 
	{
		index --;
		current = stack.get(index);
	}

	/**
	 * Gets a value indicating whether the index is out of bounds for
	 * the cursor.
	 *
	 * @return a value indicating whether the current index is out of bounds
	 */
	final boolean isOutOfBounds() 
	{
		return (index < 0 || index >= stack.size());
	} 
}
