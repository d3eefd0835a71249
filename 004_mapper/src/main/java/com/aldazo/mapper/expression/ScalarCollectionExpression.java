/*
 * Treats a single path expression as a collection. referent returns the inner path's referent
 * unchanged, and openCursor iterates over the inner path converted to a Collection.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.Referent;

import java.io.EOFException;
import java.util.Map;

final class ScalarCollectionExpression extends CollectionExpression {
    final Referent referent(Context context) {
        return inner.referent(context);
    }

    final Resolvable openCursor(Context context) {
        return new CollectionIterator(inner.asCollection(context));
    }

    final boolean parse(PcfDataInput stream, PcfFile file)  throws EOFException {
        // The inner path is read by kind and must parse before the expression can be used.
        inner = (PathExpression)read2(stream);
        if (inner == null)
            return false;
        if (!inner.parse(stream, file))
            return false;
            
        return true;
    }
    
    final boolean validate(Map map) {
        return inner.validate(map);
    }
    
    protected PathExpression inner;
}
