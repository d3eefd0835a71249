/*
 * Builds DefaultFormRequest objects for the FormRequestFactory interface, passing every argument
 * unchanged to the matching constructor.
 */
package com.ixtero.forms.engine.retrieval.form;

import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.retrieval.FormRequest;
import com.ixtero.forms.api.retrieval.FormRequestFactory;

import java.net.InetAddress;
import java.util.Map;

public class DefaultFormRequestFactory implements FormRequestFactory
{
    /**
     * @see com.ixtero.forms.api.retrieval.FormRequestFactory#createFormRequest(java.lang.String, java.net.InetAddress, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.util.Map, java.util.Map)
     */
    public FormRequest createFormRequest(String username, InetAddress source, String sessionId, String formId, String workflowId, String retrievalId, Map contextProperties, Map requestData) 
    {
        // This overload carries the request data as a Map. It differs from the other overload only
        // in that parameter's type, and neither overload checks its arguments, so null or empty
        // values reach DefaultFormRequest exactly as given.
        return new DefaultFormRequest(username, source, sessionId, formId, workflowId, retrievalId, contextProperties, requestData);
    }


    /**
     * @see com.ixtero.forms.api.retrieval.FormRequestFactory#createFormRequest(java.lang.String, java.net.InetAddress, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.util.Map, com.ixtero.forms.api.XMLContent)
     */
    public FormRequest createFormRequest(String username, InetAddress source, String sessionId, String formId, String workflowId, String retrievalId, Map contextProperties, XMLContent requestData) 
    {
        // Used when the request data is already XML content; the other seven arguments go to the
        // constructor in the same order as in the Map overload.
        return new DefaultFormRequest(username, source, sessionId, formId, workflowId, retrievalId, contextProperties, requestData);
    }
}
