/*
 * Computes a length for a path. An absent path gives 0, a collection gives its size, and anything
 * else gives the referenced value's binary or string length, or 0 for other types.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Collection;
import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.ValueObject;

import java.io.EOFException;
import java.util.Map;

final class LengthExpression extends Expression {
    final ValueObject evaluate(Context context) {
        if (!operand.isPresent(context))
            return new ValueObject(0);
            
        // A non-collection shows up here as a ClassCastException from asCollection. Catching it
        // lets evaluation fall through to the scalar value below.
        try {
            Collection content = operand.asCollection(context);
            return new ValueObject(content.getSize());
        }
        catch (ClassCastException e) {
            // Not a collection; fall back to the value's length
        }       

        ValueObject value = operand.asRef(context).getReferentValue();
        // Type 6 values are measured by byte count and type 3 values by character count. For
        // example, a type 3 value "abc" gives 3.
        switch (value.type()) {
        	case 6:
        		return new ValueObject(value.binaryValue().length);
        	case 3:
                return new ValueObject(value.stringValue().length());
            default:
                return new ValueObject(0);
        }
    }
    
    final boolean parse(PcfDataInput stream, PcfFile file)  throws EOFException {
        // The operand is read through read2 and must parse as a path expression.
        operand = (PathExpression)PathExpression.read2(stream);
        if (operand == null)
            return false;
        return operand.parse(stream, file);
    }
    
    final boolean validate(Map map) {
        return operand.validate(map);
    }
    
    protected PathExpression operand;
}
