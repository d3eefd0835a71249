/*
 * Describes how a response code is found, in one of two modes: a single field name, or parallel
 * lists in which the expression at index i yields the code at index i. The members of the unused
 * mode are null.
 */
package com.ixtero.forms.engine.submission.configuration;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ResponseCodeConfiguration {
    private final String field;

    private final List expressions;

    private final List codes;

    public ResponseCodeConfiguration(String field) {
        this.field = field;
        expressions = null;
        codes = null;
    }

    /**
     * Throws IllegalArgumentException when the lists differ in length, for example two expressions
     * with one code; both lists are copied, so later changes to the caller's lists have no effect
     * here.
     */
    public ResponseCodeConfiguration(List expressions, List codes) {
        if (codes.size() != expressions.size())
            throw new IllegalArgumentException("Each expression must have a corresponding code.");

        this.expressions = new LinkedList(expressions);
        this.codes = new LinkedList(codes);

        field = null;
    }

    public String getField() {
        return field;
    }

    /**
     * In field mode the list is null and Collections.unmodifiableList throws NullPointerException,
     * so check getField() first; the same holds for getCodes.
     */
    public List getExpressions() {
        return Collections.unmodifiableList(expressions);
    }

    public List getCodes() {
        return Collections.unmodifiableList(codes);
    }
}
