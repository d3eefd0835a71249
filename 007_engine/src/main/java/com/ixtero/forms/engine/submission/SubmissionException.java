/*
 * Wraps failures from the transform, transport, parsing and analysis steps of a submission, with a
 * message and an optional cause.
 */
package com.ixtero.forms.engine.submission;

import com.ixtero.forms.api.CombinedMessageException;

public class SubmissionException extends CombinedMessageException {

    // Shared control flag read by the submission classes.
    public static boolean toggle;

    public SubmissionException(String message) {
        super(message);
    }

    public SubmissionException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
