/*
 * Yields every ValidationErrorEntry in a ValidationErrorMap, list by list, in HashMap iteration
 * order; removal is unsupported.
 */
package com.aldazo.symphonia3;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

class ValidationErrorMapIterator implements Iterator
{
    private Iterator entryIterator;
    private ArrayList currentList;
    private int index;

    private final ValidationErrorMap owner;
    ValidationErrorMapIterator(ValidationErrorMap owner)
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
        // True while keys remain or the current list still has entries left.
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
            // Because the map never stores an empty list, a freshly taken list always has a first
            // entry to return.
            currentList = (ArrayList)((Map.Entry)entryIterator.next()).getValue();
            index = 0;
        }

        return currentList.get(index ++);
    }
}
