/*
 * Walks every StateFrame held in a SegmentIndex, returning a lone frame value directly and
 * stepping through list values one element at a time; removal is unsupported.
 */
package com.aldazo.symphonia3;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

class SegmentIndexIterator implements Iterator
{
    private Iterator entryIterator;
    private ArrayList currentList;
    private int index;

    private final SegmentIndex owner;
    SegmentIndexIterator(SegmentIndex owner)
    {
        super();
        this.owner = owner;
        entryIterator = owner.entriesOf(this.owner).entrySet().iterator();
        currentList = null;
        index = 0;
    }

    /**
     * @see java.util.Iterator#remove()
     */
    public void remove() 
    {
        throw new UnsupportedOperationException();
    }

    /**
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext() 
    {
        // Items remain while map entries are left or the current list is not yet used up.
        return entryIterator.hasNext() 
            || (null != currentList) && (index < currentList.size());
    }

    /**
     * @see java.util.Iterator#next()
     */
    public Object next() 
    {
        if ((null == currentList) || index >= currentList.size()) 
        {
            Object o = ((Map.Entry)entryIterator.next()).getValue();
            // A single frame is returned at once and leaves currentList as it was, already
            // exhausted or null, so the next call advances to the next map entry again.
            if (o instanceof StateFrame) 
            {
                return o;
            } 
            else 
            {
                currentList = (ArrayList)o;
                index = 0;
            }
        }

        return currentList.get(index ++);
    }
}
