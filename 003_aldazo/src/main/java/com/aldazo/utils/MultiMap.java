package com.aldazo.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * MultiMap is a map that allows multiple instances of the same key-value pair.
 * The underlying container class for this MultiMap's Map is a HashMap whose
 * values are ArrayLists holding every value inserted under a key.
 * <p>
 * The insert function will allow multiple instances of the same key-value pair to
 * be inserted into the map.
 * 
 * @example insert( key, value ); insert( key, value2 ); insert( key, value ); find( key
 *          ); would return a list containing 3 elements: "value", "value2"
 *          and "value"
 */

public final class MultiMap {
    public MultiMap() {
    }

    public final int size() {
        return count;
    }

    public final void insert(final Object key, Object value) {
        //
        // fetch the list of values assigned to this key
        //
        ArrayList values = (ArrayList) map.get(key);

        //
        // insert new list of values
        //
        if (null == values) {
            values = new ArrayList();
                map.put(key, values);
            }

        values.add(value);

        //
        // increase total inserted count
        //
        count++;
    }

    public final ArrayList find(final Object key) {
        return (ArrayList) map.get(key);
    }

    public final Iterator iterator() {
        return map.values().iterator();
    }

    private HashMap map = new HashMap();
    private int     count    = 0;
}
