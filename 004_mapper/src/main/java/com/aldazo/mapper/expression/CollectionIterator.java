/*
 * Walks a Collection's referents in index order from zero: isResolved reports whether any remain,
 * and each getResult call returns the current referent.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Collection;
import com.aldazo.mapper.rimu.Referent;

/**
 * Allows iteration over all of the elements in a collection.
 */

class CollectionIterator implements Resolvable {
    private int index;
    private Collection collection;

    CollectionIterator(Collection c) {
        collection = c;
        index = 0;
    }

    public boolean isResolved() {
        return (index < collection.getSize());
    }

    public Referent getResult() {
        // Returns the element at the current index, then advances to the next one.
        return collection.getReferent(index++);
    }
}
