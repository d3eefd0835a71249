package com.ixtero.forms.api.submission;

import com.ixtero.forms.api.Content;

import java.net.InetAddress;
import java.util.Map;

/**
 * The details of a form submission within a page flow.
 * <p>
 * 
 *  
 * 
 */
public interface FormSubmission {

    public String getSubmissionId();
    
    public Content getContent();
    
    public String getUsername();

    public InetAddress getSource();
    
    public Map getContext();
    
}
