/*
 * Walks every reference in a SortedMultiMap by stepping through the key map's entries and then
 * through each entry's list. It reads the owner's map directly. remove always throws.
 */
package com.aldazo.symphonia3;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

class SortedMultiMapIterator implements Iterator
{
	private final SortedMultiMap owner;
	private Iterator mapIterator;
	private ArrayList currentBucket;
	private int bucketIndex;
	
	SortedMultiMapIterator(SortedMultiMap owner)
	{
		this.owner = owner;

		mapIterator = SortedMultiMap.getEntries(this.owner).entrySet().iterator();
		currentBucket = null;
		bucketIndex = 0;
	}
	public void remove()
	{
		throw new UnsupportedOperationException();
	}
	public boolean hasNext()
	{
		// Relies on every stored list being non-empty, which holds because put adds a reference as
		// soon as it creates a list.
		return (mapIterator.hasNext()) || (null != currentBucket && bucketIndex < currentBucket.size());
	}
	public Object next()
	{
		// Moves to the next key's list once the current one is used up.
		if (null == currentBucket || (bucketIndex >= currentBucket.size()))
		{
			Map.Entry me = (Map.Entry)mapIterator.next();
			currentBucket = (ArrayList)me.getValue();
			bucketIndex = 0;
		}
		return currentBucket.get(bucketIndex++);
	}
}
