/*
 * Stores StateFrame objects under string keys, allowing several frames per key. A key maps to a
 * lone StateFrame until a second one arrives, then to an ArrayList holding all of them in
 * insertion order, so a list value always has at least two frames. Both lookup and
 * SegmentIndexIterator unpack that mixed value shape.
 */
package com.aldazo.symphonia3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

final class SegmentIndex implements KeyedStore 
{
    private HashMap entries;
    /**
     * Counts frames, not keys, so two puts under one key give a size of 2.
     */
    private int count = 0;
    
    SegmentIndex() 
    {
        entries = new HashMap();
    }

    /**
     * @see KeyedStore#clear()
     */
    public final void clear() 
    {
        count = 0;
        // A new map replaces the old one, so iterators created earlier keep walking the old
        // entries.
        entries = new HashMap();
    }

    /**
     * @see KeyedStore#put(String, StateFrame)
     */
    public final void put(String key, StateFrame item) 
    {
        Object o = entries.get(key);
        if (null == o) 
        {
            entries.put(key, item);
        } 
        else if (o instanceof StateFrame) 
        {
            // On the second frame for a key, the single value becomes a list: put("a", f1) then
            // put("a", f2) leaves [f1, f2].
            ArrayList a = new ArrayList();
            a.add(o);
            a.add(item);
            entries.put(key, a);
        } 
        else 
        {
            ((ArrayList)o).add(item);
        }
        
        count ++;
    }

    /**
     * @see KeyedStore#size()
     */
    public final int size() 
    {
        return count;
    }

    /**
     * @see KeyedStore#lookup(String)
     */
    public final StateFrame[] lookup(String key) 
    {
        Object obj = entries.get(key);
        if (obj != null) 
        {
            StateFrame[] items;
            if (obj instanceof StateFrame) 
            {
                items = new StateFrame[1];
                items[0] = (StateFrame)obj;
            } 
            else 
            {
                ArrayList a = (ArrayList)obj;
                int count = a.size();
                items = new StateFrame[count];
                for (int i = 0; i < count; i ++) 
                    items[i] = (StateFrame)a.get(i);
            }
            
            return items;
        } 
        else 
        {
            // An unknown key gives null, not an empty array.
            return null;
        }
    }

    /**
     * @see KeyedStore#iterator()
     */
    public final Iterator iterator() 
    {
        return new SegmentIndexIterator(this);
    }

	static HashMap entriesOf(SegmentIndex owner)
	{
		return owner.entries;
	}
}
