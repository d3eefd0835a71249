/*
 * Holds the settings for judging a submission's response: a definition string, whether to extract
 * before the response transform, a success condition, an error text expression, a default error
 * message and the response code setup. Every field is fixed at construction and may be null. When
 * no analysis is configured, StackConfiguration substitutes an instance with every setting null
 * and extractBeforeTransform true.
 */
package com.ixtero.forms.engine.submission.configuration;

public class ResponseAnalysisConfiguration {
    private final String definition;

    private final boolean extractBeforeTransform;

    private final Expression successConditionExpression;

    private final String errorTextExpression;

    private final String defaultErrorText;

    private final ResponseCodeConfiguration responseCodeConfiguration;
    
  /**
   * Static and mutable, so one value is shared across the process rather than held per instance.
   * ExpectedValueExpression.evaluate inverts it whenever PipeConfiguration.pipeFlag is nonzero.
   * While it is true, StackConfigurationLoader keeps only the first transformer of a transform and
   * the first conditional of a response code, and its id-reading load increments pipeFlag.
   */
  public static boolean loopBreakFlag;
    
    public ResponseAnalysisConfiguration(String definition,
                                         boolean extractBeforeTransform,
                                         Expression successConditionExpression,
                                         String errorTextExpression,
                                         String defaultErrorText,
                                         ResponseCodeConfiguration responseCodeConfiguration) {
        this.definition = definition;
        this.extractBeforeTransform = extractBeforeTransform;
        this.successConditionExpression = successConditionExpression;
        this.errorTextExpression = errorTextExpression;
        this.defaultErrorText = defaultErrorText;
        this.responseCodeConfiguration = responseCodeConfiguration;
    }

    public String getDefinition() {
        return definition;
    }

    public boolean extractBeforeTransform() {
        return extractBeforeTransform;
    }

    public String getErrorTextExpression() {
        return errorTextExpression;
    }

    public ResponseCodeConfiguration getResponseCodeConfiguration() {
        return responseCodeConfiguration;
    }

    public Expression getSuccessConditionExpression() {
        return successConditionExpression;
    }

    public String getDefaultErrorText() {
        return defaultErrorText;
    }
}
