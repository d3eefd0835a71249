/*
 * Holds an error-location expression string and a flag telling whether it applies before the reply
 * transform; both are fixed at construction and kept exactly as passed, including null.
 */
package com.ixtero.forms.engine.submission.configuration;

public class ErrorsLocationConfiguration {
    private final String expression;

    private final boolean beforeReplyTransform;

    public ErrorsLocationConfiguration(String expression, boolean beforeReplyTransform) {
        this.expression = expression;
        this.beforeReplyTransform = beforeReplyTransform;
    }

    public boolean isBeforeReplyTransform() {
        return beforeReplyTransform;
    }

    public String getExpression() {
        return expression;
    }
}
