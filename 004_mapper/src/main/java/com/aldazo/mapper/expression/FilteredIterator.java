/*
 * Yields, from another Resolvable, only the items for which the condition is true once the item is
 * bound to the variable in the given context. The iterator reads one match ahead: advance fetches
 * the next match, so isResolved reports whether another match is waiting.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.Referent;

/**
 * Class used specifically for enumerating members of a collection that match
 * a particular subexpression.
 */

class FilteredIterator implements Resolvable {
    private Resolvable source;
    private NamedMoniker variable;
    private Expression condition;
    private Context context;
    private Referent current;
    private boolean hasMore;
    private final CollectionSelectExpression owner;

    FilteredIterator(
        CollectionSelectExpression owner,
        Resolvable source,
        NamedMoniker variable,
        Expression condition,
        Context ctxt) {
        this.owner = owner;
        this.source = source;
        this.variable = variable;
        this.condition = condition;
        this.context = ctxt;
        hasMore = true;
        // Primes the look-ahead, so the first match, or the fact that there is none, is known
        // before the first isResolved call.
        advance();
    }

    public boolean isResolved() {
        return hasMore;
    }

    /**
     * Returns the match fetched earlier and then moves on, so afterwards the context variable
     * already holds the next candidate, not the item returned.
     */
    public Referent getResult() {
        Referent res = current;
        advance();
        return res;
    }

    /**
     * Pulls and binds source items until one satisfies the condition; when the source runs out,
     * hasMore becomes false and current keeps the last item tried.
     */
    private void advance() {
        do {
            if (!source.isResolved()) {
                hasMore = false;
                return;
            }
            current = source.getResult();
            context.setReferent(variable, current);
        } while (!condition.evalBoolean(context));
    }
}
