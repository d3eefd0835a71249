/*
 * Decides whether a transport reply counts as a success and pulls out either its error texts or
 * its response code. All of this runs inside the constructor, so the getters only return stored
 * values. Each check reads the reply through lazyContent.getParsedContent, guided by a
 * ResponseAnalysisConfiguration. The success expression is evaluated first; it is followed by
 * response code extraction on success or error extraction on failure. Any FormsException or
 * IOException raised during analysis surfaces as a SubmissionException.
 */
package com.ixtero.forms.engine.submission;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.engine.parser.ParsingEngine;
import com.ixtero.forms.engine.submission.configuration.Expression;
import com.ixtero.forms.engine.submission.configuration.ResponseAnalysisConfiguration;
import com.ixtero.forms.engine.submission.configuration.ResponseCodeConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class ResponseAnalysis {

    private static final Logger logger = Logger.getLogger(ResponseAnalysis.class);

    private static final String defaultErrorText = "The form submission was unsuccessful, however " +
            "no error message was returned from the remote system.";

    private final LazyParsedContent lazyContent;
    final ParsingEngine parsingEngine;


    final ResponseAnalysisConfiguration configuration;

    private final boolean successful;

    private List errors;

    private String responseCode;

    public ResponseAnalysis(Content reply, ResponseAnalysisConfiguration configuration,
                            ParsingEngine parsingEngine) throws SubmissionException {
        // lazyContent receives this before configuration and parsingEngine are assigned, so its
        // constructor would still see both fields as null.
        this.lazyContent = new LazyParsedContent(this, reply);
        this.configuration = configuration;
        this.parsingEngine = parsingEngine;

        if (logger.isDebugEnabled()) {
            logger.debug("Analysing response :\n" + reply);
        }

        // Exactly one branch below runs. Success leaves an empty error list and a response code
        // that may be null. Failure always leaves a non-empty error list and a null response code.
        successful = isSuccessConditionMet();

        if (successful) {
            errors = new LinkedList();
            responseCode = extractResponseCode();
            return;
        }

        errors = extractErrors();
        if (errors.isEmpty()) {
            // When nothing was extracted, the configured default text is used, falling back to the
            // built-in message; this add needs the list returned by extractErrors to be
            // modifiable.
            errors.add(configuration.getDefaultErrorText() != null ?
                    configuration.getDefaultErrorText() : defaultErrorText);
        }
        responseCode = null;

    }

    private boolean isSuccessConditionMet() throws SubmissionException {
        // If there is no success condition, always succeed with success
        if (configuration.getSuccessConditionExpression() == null) {
            return true;
        }
        try {
            // The expression is evaluated against the parsed reply, and its boolean result alone
            // decides success.
            return configuration.getSuccessConditionExpression().evaluate(lazyContent.getParsedContent());
        } catch (FormsException e) {
            throw new SubmissionException("There was a problem determining the " +
                    "success condition.", e);
        }
    }

    private List extractErrors() throws SubmissionException {
        String xpath = configuration.getErrorTextExpression();
        if (xpath == null) {
            return new LinkedList();
        } else {
            try {
                // Any error expression that contains the substring Fault takes this branch, and
                // the expression itself is never evaluated. Instead the whole parsed reply is
                // written out and becomes the single error entry, decoded with the platform
                // default charset.
                if (xpath.indexOf("Fault") != -1) {
                    //the reply is a soap
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    lazyContent.getParsedContent().writeToStream(baos);
                    List errorList = new LinkedList();
                    errorList.add(new String(baos.toByteArray()));
                    return errorList;
                } else {
                    // Otherwise every value the expression selects becomes an error entry; an
                    // empty selection leads the constructor to add the default text.
                    return lazyContent.getParsedContent().getFieldValues(configuration.getErrorTextExpression());
                }
            } catch (FormsException e) {
                throw new SubmissionException("There was a problem extracting the error text.", e);
            } catch (IOException e) {
                throw new SubmissionException("There was a problem extracting the soap fault text", e);
            }
        }
    }

    private String extractResponseCode() throws SubmissionException {
        ResponseCodeConfiguration r = configuration.getResponseCodeConfiguration();

        // Eke out the return values
        if (r == null) {
            return null;
        } else if (r.getField() != null) {
            // If there is an XPath expression then we can simply extract the value
            // from the expression and return that as the response code.
            try {
                // The field takes precedence, so the expressions are consulted only when no field
                // is configured.
                return lazyContent.getParsedContent().getFieldValue(configuration.getResponseCodeConfiguration().getField());
            } catch (FormsException e) {
                throw new SubmissionException("There was a problem extracting the " +
                        "response code from the submission reply.", e);
            }
        } else {

            // Otherwise we must check all the conditions in order and return the first one
            // that evaluates true, or null if none of them.
            for (int i = 0; i < r.getExpressions().size(); i++) {
                try {
                    // Expressions and codes are paired by index. With expressions [A, B], codes
                    // ["OK", "WARN"], A false and B true, the result is "WARN". The codes list
                    // must therefore cover every index that is reached.
                    if (((Expression) r.getExpressions().get(i)).evaluate(lazyContent.getParsedContent())) {
                        return (String) r.getCodes().get(i);
                    }
                } catch (FormsException e) {
                    throw new SubmissionException("There was an error evaluating a response code condition.");
                }
            }

            return null;
        }
    }

    public List getErrors() {
        return errors;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public boolean isSuccessful() {
        return successful;
    }

}
