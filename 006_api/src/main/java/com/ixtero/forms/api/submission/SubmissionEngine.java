package com.ixtero.forms.api.submission;

import com.ixtero.forms.api.FormsException;

/**
 * A gateway interface provided to the server for processing form submissions.
 * <p>
 * 
 * Proprietary wrapper implementations forward the submission on to the Forms
 * API clients and process the result of the submission (i.e. error codes) and
 * other client-specific work.
 * <p>
 * 
 *  
 */
public interface SubmissionEngine {
    
    public FormSubmissionResult submit(FormSubmission submission) throws FormsException;

}
