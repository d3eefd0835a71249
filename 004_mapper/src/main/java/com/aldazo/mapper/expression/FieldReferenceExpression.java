/*
 * Refers to a named field of the current context. Every query passes the moniker read by parse to
 * the Context, and the presence test uses the context's optional-field lookup.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.Referent;

import java.io.EOFException;

final class FieldReferenceExpression extends PathExpression {
    final Referent referent(Context context) {
        return context.getReferent(field);
    }
    
    final boolean isPresent(Context context) {
        return context.optionalFieldExists(field);
    }

    final String asString(Context context) {
        return Referent.getEncodedValue(context.getReferent(field));
    }
    
    final boolean isNull2(Context context) {
        return context.isNull(field);
    }
    
    final boolean isEmpty2(Context context) {
        return context.isEmpty(field);
    }
    
    final boolean parse(PcfDataInput stream, PcfFile file)  throws EOFException {
        field = new NamedMoniker();
        // The moniker's own read result decides whether parsing succeeded.
        return field.readFrom(stream, file);
    }
    
    protected NamedMoniker field;
}
