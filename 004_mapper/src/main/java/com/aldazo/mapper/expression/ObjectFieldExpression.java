/*
 * Refers to a named field of another path expression's object. Each query evaluates the object
 * path as a context and then applies the field moniker to it, so the object is resolved again on
 * every call.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.Referent;

import java.io.EOFException;
import java.util.Map;

final class ObjectFieldExpression extends PathExpression {
    final Referent referent(Context context) {
        return object.asContext(context).getReferent(field);
    }
    
    final boolean isPresent(Context context) {
        // Checking the object first makes a missing object report absent instead of being
        // converted into a context.
        if (!object.isPresent(context))
            return false;
            
        return object.asContext(context).optionalFieldExists(field);
    }

    final String asString(Context context) {
        return Referent.getEncodedValue(object.asContext(context).getReferent(field));
    }

    final boolean isNull2(Context context) {
        return object.asContext(context).isNull(field);
    }

    final boolean isEmpty2(Context context) {
        return object.asContext(context).isEmpty(field);
    }

    /**
     * Stream order is the field moniker first, then the object's kind-tagged path expression.
     */
    final boolean parse(PcfDataInput stream, PcfFile file)  throws EOFException {
        field = new NamedMoniker();
        if (!field.readFrom(stream, file))
            return false;

        object = (PathExpression)read2(stream);
        if (object == null)
            return false;
        if (!object.parse(stream, file))
            return false;
            
        return true;
    }
    
    final boolean validate(Map map) {
        return object.validate(map);
    }

    
    protected PathExpression object;
    protected NamedMoniker field;

}
