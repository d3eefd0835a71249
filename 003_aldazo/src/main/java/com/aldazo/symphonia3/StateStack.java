package com.aldazo.symphonia3;

final class StateStack 
{
	private int size;
	private StateFrame[] items;

	StateStack() 
	{
		this.items = new StateFrame[8 + 24 * 2];
		size = 0;
	}
 
	final void add(StateFrame item) 
	{
		if (size >= items.length) 
		{
			StateFrame[]  t = new StateFrame[items.length + 25];
			System.arraycopy(items, 0, t, 0, items.length);
			items = t;
		}

		items[size] = item;
		size ++;
	}
 
	final int size() 
	{
		return size;
	}
 
	final StateFrame get(int index) 
	{
		return items[index];
	}

	final void clear() 
	{
		for (int i = 0; i < items.length; i ++)
			items[i] = null;

		size = 0;
	}
 
	final StateFrame last() 
	{
		return items[size - 1];
	}
 
	final StateFrame first() 
	{
		return items[0];
	}

	/**
	 * Appends the items from another StateStack to the end of this one
	 *
	 * @param other a reference to the StateStack whose items will be appended
	 */
	final void addAll(StateStack other) 
	{
		if (size + other.size >= items.length) 
		{
			StateFrame[] t = new StateFrame[items.length + other.size];
			System.arraycopy(items, 0, t, 0, size);
			items = t;
		}

		System.arraycopy(other.items, 0, items, size, other.size);
		size += other.size;
	}
}
