/*
 * Base for path expressions that yield a sequence of referents through a cursor instead of a
 * single value. Subclasses supply openCursor. Presence is always reported, while string, null and
 * empty queries throw RimuError 3999. readExpression reads one kind byte and builds the matching
 * subclass, which the caller must then parse.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.RimuError;

import java.io.EOFException;
import java.util.Map;

abstract class CollectionExpression extends PathExpression {
    abstract Resolvable openCursor(Context context);
    
    final boolean isPresent(Context context) {
        return true;
    }
    
    final String asString(Context context) {
        throw new RimuError(3999, "RimuCollectionExpression::getEncodedValue - Should not be called", 2);
    }
    
    final boolean isNull2(Context context) {
        throw new RimuError(3999, "RimuCollectionExpression::isNull - Should not be called", 2);
    }
    
    final boolean isEmpty2(Context context) {
        throw new RimuError(3999, "RimuCollectionExpression::isEmpty - Should not be called", 2);
    }
    
    static final int KIND_SCALAR   = 1;
    static final int KIND_SELECT   = 2;
    
    static Expression readExpression(PcfDataInput stream) throws EOFException {
        switch (stream.readByte()) {
            case KIND_SCALAR:
                return new ScalarCollectionExpression();
            case KIND_SELECT:
                return new CollectionSelectExpression();
        }
        // An unknown kind byte yields null, which callers treat as a parse failure.
        return null;
    }  
    
    boolean validate(Map map) {
        return true;
    }
}
