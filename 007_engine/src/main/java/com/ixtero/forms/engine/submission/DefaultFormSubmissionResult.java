/*
 * Records the outcome of one submission: the response code, the reply content, the original
 * submission, a success flag and the error messages. The constructor rejects a failed result that
 * has no errors. It copies the error list, so later changes to the caller's list do not show here,
 * and getErrors returns a read-only view of that copy.
 */
package com.ixtero.forms.engine.submission;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.submission.FormSubmission;
import com.ixtero.forms.api.submission.FormSubmissionResult;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DefaultFormSubmissionResult implements FormSubmissionResult {

    private final String responseCode;

    private final Content content;

    private final FormSubmission formSubmission;

    private final boolean succeeded;

    private final List errors;

    public DefaultFormSubmissionResult(String responseCode, Content reply, FormSubmission formSubmission,
                                       boolean succeeded, List errors) {
        // The isEmpty check runs only for failures, but the copy below needs a non-null list even
        // on success.
        if (!succeeded && errors.isEmpty()) {
            throw new IllegalArgumentException("Must have at least one error message if "
                    + "submission failed.");
        }

        this.responseCode = responseCode;
        this.content = reply;
        this.formSubmission = formSubmission;
        this.succeeded = succeeded;
        // A defensive copy: getErrors wraps this copy, never the caller's list.
        this.errors = new LinkedList(errors);
    }

    @Override
    public String getResponseCode() {
        return responseCode;
    }

    /**
     * The content may be null, for example when a transport returns no reply; test this before
     * calling getContent.
     */
    public boolean hasContent() {
        return content != null;
    }

    public Content getContent() {
        return content;
    }

    @Override
    public List getErrors() {
        return Collections.unmodifiableList(errors);
    }

    @Override
    public boolean succeeded() {
        return succeeded;
    }

    public FormSubmission getFormSubmission() {
        return formSubmission;
    }

}
