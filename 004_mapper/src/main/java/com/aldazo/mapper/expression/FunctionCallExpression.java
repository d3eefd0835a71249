/*
 * Represents a call to an external procedure inside a path expression. parse reads the function
 * name and a counted list of argument expressions from the stream. validate resolves that name in
 * the declaration map to an ExternalStatement and validates each argument. referent evaluates the
 * arguments and hands them to ExternalInvoker, so validate must succeed before referent, because
 * function is set only there.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.Referent;

import java.io.EOFException;
import java.util.Map;

final class FunctionCallExpression extends PathExpression {    
    /**
     * Arguments are evaluated left to right against the same context, into an array sized to the
     * parsed argument count.
     */
    final Referent referent(Context context) {
        Referent[] args = new Referent[this.args.length];

        for (int i = 0; i < this.args.length; i++) {
            args[i] = this.args[i].referent(context);
        }
        
        return ExternalInvoker.invokeProcedure(function.label, function.name, args);
    }
    
    /**
     * A call always reports itself as present, not null and not empty, with an empty string form,
     * whatever its result.
     */
    final boolean isPresent(Context context) {
        return true;
    }

    final String asString(Context context) {
        return "";
    }
    
    final boolean isNull2(Context context) {
        return false;
    }
    
    final boolean isEmpty2(Context context) {
        return false;
    }
    
    /**
     * Returns false as soon as an argument cannot be read or parsed, leaving later slots of args
     * unset.
     */
    final boolean parse(PcfDataInput stream, PcfFile file)  throws EOFException {
        int argLength;
        
        functionName = stream.readString();
        
        argLength = stream.readInt();
        args = new Expression[argLength];
        for (int i = 0; i < argLength; i++) {
            Expression current;
            
            current = Expression.read(stream);
            if (current == null)
                return false;
            if (!current.parse(stream, file))
                return false;
            args[i] = current;
        }
        
        return true;
    }
    
    final boolean validate(Map map) {
        // If the name maps to a Declaration that is not an ExternalStatement, the cast below
        // throws ClassCastException.
        Declaration target = (Declaration)map.get(functionName);
        
        if (target == null)
            return false;
        this.function = (ExternalStatement)target;
        
        for (int i = 0, count = args.length; i < count; i++) {
            if (!args[i].validate(map))
                return false;
        }
        
        return true;
    }
    
    
    private String functionName;
    private ExternalStatement function;
    private Expression[] args;
}
