package com.ixtero.forms.api.submission;

import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.XMLContent;

import java.net.InetAddress;
import java.util.Map;

/**
 * An abstract factory for producing the implementation for 
 * com.ixtero.forms.api.submission.FormSubmission
 * <p>
 * 
 *  
 * 
 */
public interface FormSubmissionFactory {

    public FormSubmission createFormSubmission(String username, 
            InetAddress source, String submissionId, XMLContent data, Map context)
            throws FormsException;
    
}
