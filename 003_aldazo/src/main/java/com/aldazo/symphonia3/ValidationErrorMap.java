/*
 * Groups validation error entries into per-key lists in a HashMap, where a segment's key is its
 * store handle and any other element is its own key. addError and addEntry append to the list for
 * a key, creating the list on first use, and removeError drops a key's whole list. refreshErrors
 * and add, with its aliases addEntry, register and attach, add no entries but move the existing
 * ones to the element's current parent and index.
 */
package com.aldazo.symphonia3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Represents a map of error entries, keyed by element or by the store handle
 *  of a composite element.
 *
 */
final class ValidationErrorMap 
{
    private HashMap errorsByKey;
    
    ValidationErrorMap() 
    {
        errorsByKey = new HashMap();
    }
    
    final void addError(AbstractMessageElement owner, ValidationError error) 
    {
        Object key;
        // Segments are keyed by store handle so that refreshErrors and add, which look up the same
        // handle, find these entries.
        if (owner instanceof AbstractSegment)
            key = ((AbstractSegment)owner).getHandle();
        else
            key = owner;
        
        ArrayList a = (ArrayList)errorsByKey.get(key);
        if (null == a) 
        {
            a = new ArrayList();
            errorsByKey.put(key, a);
        }

        a.add(new ValidationErrorEntry(key, error));
    }

    final void addEntry(ValidationErrorEntry entry) 
    {
        // Unlike addError, the key is the entry's own target, with no handle lookup.
        ArrayList a = (ArrayList)errorsByKey.get(entry.getTarget());
        if (null == a) 
        {
            a = new ArrayList();
            errorsByKey.put(entry.getTarget(), a);
        }

        a.add(entry);
    }

    final void refreshErrors(AbstractSegment element) 
    {
        StoreHandle handle = element.getHandle();
        ArrayList a = (ArrayList) errorsByKey.get(handle);
        if (a != null) 
        {
            for (int i = 0; i < a.size(); i ++)
                ((ValidationErrorEntry)a.get(i)).setLocation(element.parent, element.index);
        }
    }

    final void removeError(AbstractMessageElement owner) 
    {
        Object key;
        if (owner instanceof AbstractSegment)
            key = ((AbstractSegment)owner).getHandle();
        else
            key = owner;

        // Removes every entry for the key at once; a key with no entries is ignored, as
        // HashMap.remove allows.
        errorsByKey.remove(key);
    }

    final void clear() 
    {
        errorsByKey.clear();
    }

    final Iterator iterator() 
    {
        return new ValidationErrorMapIterator(this);
    }

	static HashMap entriesOf(ValidationErrorMap owner)
	{
		// Returns the live map, not a copy, so changes through it alter this instance.
		return owner.errorsByKey;
	}

    /*
     * An element hands itself in after it was moved or re-read: its errors take
     * its current place (all elements use this under one name or another).
     */
    final void add(AbstractMessageElement element)
    {
        Object key = element;
        if (element instanceof AbstractSegment)
            key = ((AbstractSegment)element).getHandle();
        ArrayList a = (ArrayList)errorsByKey.get(key);
        if (a != null)
        {
            for (int i = 0; i < a.size(); i ++)
                ((ValidationErrorEntry)a.get(i)).setLocation(element.parent, element.index);
        }
    }

    final void addEntry(AbstractMessageElement element)
    {
        add(element);
    }

    final void register(AbstractMessageElement element)
    {
        add(element);
    }

    final void attach(AbstractMessageElement element)
    {
        add(element);
    }

    final void release(ErrorRecovery element)
    {
        element.release(this);
    }
}
