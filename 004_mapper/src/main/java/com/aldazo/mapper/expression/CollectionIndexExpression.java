/*
 * Resolves one element of a collection by its position. When the collection is a cursor-based
 * CollectionExpression, each query reopens the cursor and walks it, counting referents until it
 * reaches the wanted position. Otherwise the path is converted to a Collection, which is asked for
 * the element directly, with slot passed through. parse must run before validate and evaluation,
 * because it fills all four fields from the stream.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Collection;
import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;

import java.io.EOFException;
import java.util.Map;

final class CollectionIndexExpression extends PathExpression {
    final Referent referent(Context context) {
        if (collection instanceof CollectionExpression) {
            int cursor = 0;
            // The index is evaluated once per call. With a cursor, position 2 means the third
            // referent returned, because cursor starts at zero and is compared before it is
            // incremented.
            int wanted = index.evalInt(context);
            Resolvable iterator = ((CollectionExpression) collection).openCursor(context);
            
            while (iterator.isResolved()) {
                Referent target = iterator.getResult();
                if (cursor++ == wanted)
                    return target;
            }
            
            // Reached when the cursor runs out before the wanted position, and also for negative
            // indexes, which never match.
            throw new RimuError(2032, "Bad index.");
        }
        else {
            Collection theCollection = collection.asCollection(context);   
            // With fromEnd set, the index expression is not evaluated and the position passed is
            // the collection's current size, for example 3 for a three-element collection.
            if (fromEnd)
                return theCollection.getReferent(theCollection.getSize(), slot);
            else
                return theCollection.getReferent(index.evalInt(context), slot);
        }
    }
    
    final boolean isPresent(Context context) {
        if (collection instanceof CollectionExpression) {
            int cursor = 0;
            int wanted = index.evalInt(context);
            Resolvable iterator = ((CollectionExpression) collection).openCursor(context);
            
            while (iterator.isResolved()) {
                Referent target = iterator.getResult();
                if (cursor++ == wanted)
                    return true;
            }
            
            // An exhausted cursor reports the position as absent, where referent would raise an
            // error.
            return false;
        }
        else {
            if (!collection.isPresent(context))
                return false;
            else {
                Collection theCollection = collection.asCollection(context);
                int idx = index.evalInt(context);            
                // Bounds check on the direct path: with size 3, indexes 0 to 2 are present and 3
                // or -1 are not.
                return (idx >= 0 && idx < theCollection.getSize());
            }
        }
    }

    final String asString(Context context) {
        if (collection instanceof CollectionExpression) {
            int cursor = 0;
            int wanted = index.evalInt(context);
            Resolvable iterator = ((CollectionExpression) collection).openCursor(context);
            
            while (iterator.isResolved()) {
                Referent target = iterator.getResult();
                if (cursor++ == wanted)
                    return Referent.getEncodedValue(target);
            }
            
            // A position past the end of the cursor encodes as an empty string instead of failing.
            return "";
        }
        else {
            // An end-relative index encodes as an empty string without touching the collection.
            if (fromEnd)
                return "";
        
            return Referent.getEncodedValue(collection.asCollection(context).getReferent(index.evalInt(context), slot));
        }
    }
    
    final boolean isNull2(Context context) {
        // Null and empty checks always go through asCollection with the evaluated index, whatever
        // kind of expression the collection is.
        return collection.asCollection(context).isNull(index.evalInt(context));
    }
    
    final boolean isEmpty2(Context context) {
        return collection.asCollection(context).isEmpty(index.evalInt(context));
    }
    
    final boolean parse(PcfDataInput stream, PcfFile file)  throws EOFException {
        // Stream order is the slot count, then the collection path, then the index expression,
        // then the fromEnd flag. Each nested expression is read by kind and then parsed.
        slot = stream.readCount();
        collection = (PathExpression)read2(stream);
        if (collection == null)
            return false;
        if (!collection.parse(stream, file))
            return false;
        index = Expression.read(stream);
        if (index == null)
            return false;
        if (!index.parse(stream, file))
            return false;
            
        // The fromEnd flag is present only in streams of version 0x00010002 or later. For older
        // streams it keeps its default of false.
        if (stream.getVersion() >= 0x00010002)
            fromEnd = stream.readBoolean();
            
        return true;
    }
    
    final boolean validate(Map map) {
        if (!collection.validate(map))
            return false;
        return index.validate(map);
    }
    
    protected PathExpression collection;
    protected Expression index;
    /**
     * Passed through to getReferent on the direct path and read from the stream as a count.
     */
    protected int slot;
    protected boolean fromEnd;
}
