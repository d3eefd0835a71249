/*
 * Declares a factory that builds FormRequest objects from a user name, source address, session,
 * form, workflow and retrieval identifiers, and context properties. The two methods differ only in
 * whether the request data arrives as a map or as a single XMLContent.
 */
package com.ixtero.forms.api.retrieval;

import com.ixtero.forms.api.XMLContent;

import java.net.InetAddress;
import java.util.Map;

/**
 * An abstract factory for producing the implementation for 
 * com.ixtero.forms.api.retrieval.FormRequest
 * <p>
 * 
 *  
 * 
 * @see com.ixtero.forms.api.retrieval.RetrievalEngine
 */
public interface FormRequestFactory {
    
    public FormRequest createFormRequest(String username, InetAddress source, 
            String sessionId, String formId, String workflowId, String retrievalId,
            Map contextProperties, Map requestData);
    
    public FormRequest createFormRequest(String username, InetAddress source, 
            String sessionId, String formId, String workflowId, String retrievalId,
            Map contextProperties, XMLContent requestData);
    
}
