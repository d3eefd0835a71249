/*
 * Represents a path expression that calls a named function. parse reads the function name and its
 * argument expressions from the stream. validate looks the name up in the declaration map, stores
 * the function and validates each argument. referent then calls that function with the context and
 * the arguments, so validate must run first.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.Referent;

import java.io.EOFException;
import java.util.Map;

final class MethodCallExpression extends PathExpression {    
    final Referent referent(Context context) {
        return function.call(context, args);
    }
    
    /**
     * A call is always reported as present, never null or empty, whatever the context.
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
    
    final boolean parse(PcfDataInput stream, PcfFile file)  throws EOFException {
        int argLength;
        
        functionName = stream.readString();
        
        // The argument count comes before the arguments. Each argument is created by
        // Expression.read and then parses its own body.
        argLength = stream.readInt();
        args = new Expression[argLength];
        for (int i = 0; i < argLength; i++) {
            Expression current;
            
            current = Expression.read(stream);
            // Stops at the first argument that can't be read or parsed, so args may be left partly
            // filled.
            if (current == null)
                return false;
            if (!current.parse(stream, file))
                return false;
            args[i] = current;
        }
        
        return true;
    }
    
    final boolean validate(Map map) {
        Declaration target = (Declaration)map.get(functionName);
        
        // Validation fails when no declaration is bound to the name. The arguments are then not
        // checked.
        if (target == null)
            return false;
        function = (FunctionStatement)map.get(functionName);
        
        for (int i = 0, count = args.length; i < count; i++) {
            if (!args[i].validate(map))
                return false;
        }
        
        return true;
    }
    
    
    private String functionName;
    private FunctionStatement function;
    private Expression[] args;
}
