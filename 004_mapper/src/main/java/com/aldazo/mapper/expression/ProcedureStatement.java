/*
 * Represents a PROCEDURE declaration whose body is a statement block. callAtDepth binds evaluated
 * arguments and zero-valued locals into a new context, enforces a recursion limit and executes the
 * body one level deeper. run is the top-level entry: it builds a Program context, whose parent is
 * a Globals context when globals are given. It binds formals 0 and 1 to the two supplied contexts,
 * adds the locals and executes at depth 1. read fills the formals and body from the stream, and
 * check links the body against the symbol table.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.Moniker;
import com.aldazo.mapper.rimu.RefValue;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;

import java.io.EOFException;
import java.util.Map;

/**
 * ProcedureStatement is a parsed declaration of a PROCEDURE.
 */

final class ProcedureStatement extends Declaration {
    /**
     * Local slots follow the formals in the call context, at offsets formals.length through
     * formals.length + localCount - 1.
     */
    protected int localCount = 0;
    protected StatementBlock body;
    protected String[] formalNames;
    protected Moniker[] formals;
    protected PcfFile program;

    final void callAtDepth(int depth, Context parent, Expression[] expressions) {
        if (expressions.length != formals.length)
            throw new RimuError(2021,
                "Different number of actual parameters and formal parameters in call " + name);
        // Sized for formals plus locals; for example, 2 formals and 3 locals give 5 slots, with
        // the locals at offsets 2, 3 and 4.
        Context args = new AutoCreatingContext((name + "Formals"), formals.length + localCount);
        // The depth limit comes from PcfFile.getBufferSize; exceeding it raises error 2022 before
        // any argument is evaluated.
        if (depth > PcfFile.getBufferSize())
            throw new RimuError(2022, 1,
                "Maximum recursion depth exceeded in function \"" + name + "\"");
        for (int i = 0; i < expressions.length; i++) {
            // Tracing logs a failing argument and binds null, so all parameter errors are
            // gathered; otherwise the first error propagates.
            if (program.isTraceEnabled())
                try {
                    args.setReferent(formals[i], expressions[i].referent(parent));
                } catch (RimuError e) {
                    program.getRuntime().addError(e);
                    args.setReferent(formals[i], null);
                }
            else
                args.setReferent(formals[i], expressions[i].referent(parent));
        }
        // Each local starts as RefValue(0) under a "LOCAL" moniker at its slot offset.
        for (int i = 0; i < localCount; i++)
            args.setReferent(
                new NamedMoniker("LOCAL", formals.length + i, 1),
                new RefValue(0));
        // The caller's context must be a ReferentContext. The new context takes the caller's
        // parent rather than the caller itself, so the body sees the outer scope but not the
        // caller's formals or locals.
        ReferentContext rc = (ReferentContext) parent;
        ((ReferentContext) args).setParent(rc.getParent());
        body.execute(depth + 1, args);
    }

    final void run(Context program0, Context userGlobals, ParameterList globals) {
        // Two slots are reserved for the program formals, so formals must have at least two
        // entries.
        ReferentContext program = new ReferentContext("Program", 2 + localCount);
        Moniker moniker;
        Referent referent = null;
        if (globals != null) {
            int count = globals.size();
            ReferentContext gc = new ReferentContext("Globals", count);
            for (int i = 0; i < count; i++) {
                moniker = new NamedMoniker("GLOBAL", i, 1);
                // Each global is freshly initialised, which rebuilds its referent. resolveReferent
                // then applies any assigned value before the referent is stored at offset i.
                globals.get(i).initialise(null);
                gc.setReferent(moniker, globals.get(i).resolveReferent());
            }
            program.setParent(gc);
        }
        program.setReferent(formals[0], program0);
        program.setReferent(formals[1], userGlobals);
        // The local offsets start at formals.length, so with exactly two formals they fill slots 2
        // through 1 + localCount.
        for (int i = 0; i < localCount; i++)
            program.setReferent(
                new NamedMoniker("LOCAL", formals.length + i, 1),
                new RefValue(0));
        body.execute(1, program);
    }

    final boolean read(PcfDataInput reader, PcfFile ctxt)
        throws EOFException {
        program = ctxt;

        name = reader.readString();

        localCount = reader.readCount();
        // This second count is read only to advance the stream; its value is discarded.
        reader.readCount();

        int count = reader.readInt();
        formalNames = new String[count];
        for (int i = 0; i < count; i++)
            formalNames[i] = reader.readString();

        count = reader.readInt();
        formals = new Moniker[count];
        for (int i = 0; i < count; i++) {
            formals[i] = new NamedMoniker();
            if (!((NamedMoniker) formals[i]).readFrom(reader, ctxt))
                return false;
        }

        body = new StatementBlock();
        // A failing body read aborts the whole procedure read with false.
        if (!body.read(reader, ctxt))
            return false;

        return true;
    }

    final boolean check(Map symbols, PcfFile node) {
        program = node;
        return body.link(symbols, node);
    }
}
