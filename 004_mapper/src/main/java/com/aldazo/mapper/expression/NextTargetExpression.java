/*
 * Refers to the position at the current end of a source collection, using a fixed slot index. The
 * source is converted to a Collection on first use and cached for the life of the object, so later
 * calls reuse it even with a different context. String, null and empty queries throw RimuError
 * 3999.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Collection;
import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;

class NextTargetExpression extends PathExpression {
    NextTargetExpression(PathExpression source, int index) {
        this.source = source;
        this.index = index;
        cachedCollection = null;
    }
    
    final Referent referent(Context context) {
        if (cachedCollection == null) {
            cachedCollection = source.asCollection(context);
        }
        
        // The position is read from the cached collection's size on every call, so it follows any
        // growth between calls. index is passed as the slot.
        return cachedCollection.getReferent(cachedCollection.getSize(), index);
    }
    
    final boolean isPresent(Context context) {
        return true;
    }

    final String asString(Context context) {
        throw new RimuError(3999, "RimuCallOverCollections::NextTargetExpression::getEncodedValue - Should not be called", 2);
    }
    
    final boolean isNull2(Context context) {
        throw new RimuError(3999, "RimuCallOverCollections::NextTargetExpression::isNull - Should not be called", 2);
    }
    
    final boolean isEmpty2(Context context) {
        throw new RimuError(3999, "RimuCallOverCollections::NextTargetExpression::isEmpty - Should not be called", 2);
    }
    
    private PathExpression source;
    private int index;
    private Collection cachedCollection;
}
