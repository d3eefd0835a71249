/*
 * Filters another collection expression by a key moniker and an operand expression. openCursor
 * wraps the source's cursor in a FilteredIterator, so filtering happens lazily as the cursor is
 * walked. referent drains that cursor into a new RepeatCollection and returns it. The expression
 * has no scalar value, and evaluate throws.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Collection;
import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;
import com.aldazo.mapper.rimu.ValueObject;

import java.io.EOFException;
import java.util.Map;

final class CollectionSelectExpression extends CollectionExpression {
    final Resolvable openCursor(Context context) {
        return new FilteredIterator(this, source.openCursor(context), key, operand, context);
    }

    final ValueObject evaluate(Context context) {
        throw new RimuError(2002, "This should never be called, as CollectionSelectExpression is not really an Expression!");
    }

    final Referent referent(Context context) {
        Collection content = new RepeatCollection("cached select");
        
        Resolvable iterator = openCursor(context);
        while (iterator.isResolved()) {
            Referent current = iterator.getResult();
            // Each result is stored at position getSize() as it arrives, so the cached collection
            // keeps cursor order.
            content.setReferent(content.getSize(), current);
        }
        
        return content;
    }

    final boolean parse(PcfDataInput stream, PcfFile file)  throws EOFException {
        // Stream order is the key moniker, then the operand expression, then the source collection
        // expression.
        key = new NamedMoniker();
        key.readFrom(stream, file);
        operand = Expression.read(stream);
        if (operand == null)
            return false;
        if (!operand.parse(stream, file))
            return false;
       
        // The source is read through readExpression, so only the scalar and select kinds are
        // accepted here.
        source = (CollectionExpression)readExpression(stream);
        if (source == null)
            return false;
        if (!source.parse(stream, file))
            return false;
            
        return true;
    }
    
    final boolean validate(Map map) {
        if (!operand.validate(map))
            return false;
        return source.validate(map);
    }

    protected NamedMoniker key;
    protected Expression operand;
    protected CollectionExpression source;
}
