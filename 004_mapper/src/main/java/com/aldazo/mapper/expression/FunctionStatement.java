/*
 * Represents a FUNCTION declaration that read loads from the stream in a fixed order: name, return
 * type, a skipped count, formal names, formal monikers, then the body expression. call evaluates
 * each actual argument in the caller's context and binds it to the matching formal moniker in a
 * fresh context. It then evaluates the body in that context and returns the result. check relinks
 * the owning file and validates the body against the symbol table.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.Moniker;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;

import java.io.EOFException;
import java.util.Map;

/**
 * FunctionStatement is a parsed declaration of a FUNCTION.  It takes
 * zero or more input parameters and yields a single return value.
 */

final class FunctionStatement extends Declaration {
    protected String returnType;
    protected String[] formalNames;
    protected Moniker[] formals;
    protected Expression body;
    protected PcfFile program;

    final Referent call(Context parent, Expression[] expressions) {
        // Arity must match exactly; a mismatch raises error 2016 before any argument is evaluated.
        if (expressions.length != formals.length)
            throw new RimuError(2016,
                    "Different number of actual parameters and formal parameters in call " + name + "()");
        // For a function named max, the context is named "maxFormals" and sized to the argument
        // count.
        Context args = new AutoCreatingContext((name + "Formals"), expressions.length);
        for (int i = 0; i < expressions.length; i++) {
            // With tracing on, a failing argument is logged to the runtime and bound to null, so
            // later arguments are still evaluated and every parameter error is collected. Without
            // tracing, the first error propagates out of call.
            if (program.isTraceEnabled()) {
                try {
                    args.setReferent(formals[i], expressions[i].referent(parent));
                } catch (RimuError e) {
                    // Cumulative parameter errors
                    program.getRuntime().addError(e);
                    args.setReferent(formals[i], null);
                }
            } else
                args.setReferent(formals[i], expressions[i].referent(parent));
        }
        return body.referent(args);
    }

    final boolean read(PcfDataInput reader, PcfFile ctxt) throws EOFException {
        program = ctxt;

        name = reader.readString();
        returnType = reader.readString();
        // The count read here is consumed only to keep the stream aligned; its value is discarded.
        reader.readCount();

        int count = reader.readInt();
        formalNames = new String[count];
        for (int i = 0; i < count; i++)
            formalNames[i] = reader.readString();

        // The formal moniker count is read separately from the name count, so the two arrays are
        // sized independently.
        count = reader.readInt();
        formals = new Moniker[count];
        for (int i = 0; i < count; i++) {
            formals[i] = new NamedMoniker();
            if (!((NamedMoniker) formals[i]).readFrom(reader, ctxt))
                return false;
        }

        body = Expression.read(reader);
        if (body == null)
            return false;

        // The body is first created by Expression.read and then fills itself from the stream
        // through parse; a failure at either step makes read return false.
        if (!body.parse(reader, ctxt))
            return false;

        return true;
    }

    final boolean check(Map symbols, PcfFile node) {
        program = node;
        return body.validate(symbols);
    }
}
