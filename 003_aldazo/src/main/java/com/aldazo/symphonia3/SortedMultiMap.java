/*
 * Keeps StateFrame references under string keys in sorted key order, with several references
 * allowed per key. size counts every stored reference, not distinct keys. lookup returns a new
 * array for one key. The iterator walks all references in ascending key order, and in insertion
 * order within a key.
 */
package com.aldazo.symphonia3;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

final class SortedMultiMap implements KeyedStore
{
	private TreeMap entries;
	private int size = 0;
	
	SortedMultiMap()
	{
		entries = new TreeMap();
	}
	public final void clear()
	{
		size = 0;
		entries = new TreeMap();
	}
	public final void put(String value, StateFrame ref)
	{
		ArrayList refs = (ArrayList)entries.get(value);
		if (null == refs)
		{
			refs = new ArrayList();
			entries.put(value, refs);
		}
		refs.add(ref);
		++size;
	}
	public final int size()
	{
		return size;
	}
	public final StateFrame[] lookup(String value)
	{
		ArrayList refs = (ArrayList)entries.get(value);
		if (null == refs || refs.size() == 0)
			return null;
		StateFrame[] result = new StateFrame[refs.size()];
		
		for (int ix = 0; ix < refs.size(); ++ix)
		{
			result[ix] = (StateFrame)refs.get(ix);
		}
		return result;
	}			  
	public final Iterator iterator()
	{
		return new SortedMultiMapIterator(this);
	}
	/**
	 * Package-level access that lets SortedMultiMapIterator reach the map itself rather than a
	 * copy.
	 */
	static TreeMap getEntries(SortedMultiMap map)
	{
		return map.entries;
	}
}
