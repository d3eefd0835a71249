package com.ixtero.forms.api.submission;

import com.ixtero.forms.api.Content;

import java.util.List;

/**
 * The result of the page submission on the server that has a message to send
 * back to the client.
 * <p>
 * 
 *  
 */
public interface FormSubmissionResult {

    public String getResponseCode();
    
    public boolean hasContent();
    
    public Content getContent();
    
    public List getErrors();
    
    public boolean succeeded();
    
    public FormSubmission getFormSubmission();
    
}
