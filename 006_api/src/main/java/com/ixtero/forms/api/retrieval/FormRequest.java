package com.ixtero.forms.api.retrieval;

import com.ixtero.forms.api.XMLContent;

import java.net.InetAddress;
import java.util.Set;

/**
 * A request for a Form to send back to the user. A FormRequest contains various
 * properties about the current session, and the page.
 * <p>
 * 
 *  
 * 
 * @see com.ixtero.forms.api.retrieval.RetrievalEngine
 */
public interface FormRequest {
    
    /**
     * Get the username of the authenticated user.
     * 
     * @return the username
     */
    public String getUsername();
    
    /**
     * Get the source of this request.
     * 
     * @return the source address
     */
    public InetAddress getSource();
    
    /**
     * The session identifier for the current user.
     * 
     * @return the session identifier
     */
    public String getSessionId();
    
    /**
     * The page identifier, if relevant.
     * 
     * @return the page identifier
     */
    public String getFormId();
    
    /**
     * The identifier of the workflow this form is part of.
     */
    public String getWorkflowId();
    
    /**
     * The identifier for the current retrieval of the form definition. This token
     * is likely to have significance to both the user agent and the retrieval
     * engine. For example, the user agent may use it to reference a cached and
     * in-memory document. The engine may use it to scope application caches or
     * other transient globals for reuse between pages.
     * 
     * @return an identifier token
     */
    public String getRetrievalId();
    
    /**
     * Get the keys of all context properties. There may be some rationale for 
     * retrieving the keys and iterating over the values.
     * 
     * @return all keys of properties
     */
    public Set getContextPropertyKeys();
    
    /**
     * Get the property corresponding to the name passed in.
     * 
     * @return property value if available, null otherwise
     */
    public String getContextProperty(String name);
        
    /**
     * The abstract data context may contain data transient between work flows.
     * 
     * @return attached properties
     */
    public Object getProperty(Object propertyName);
    
    /**
     * Get the primary set of request data, either from the submission data 
     * collected from a form submission or issued data (if initiated from
     * an XML message). Returns null iff there is no primary set of
     * request data.
     * 
     * @return XML data corresponding to any uploads or other primary request 
     *         data or data elements as passed in
     */
    public XMLContent getRequestData();
    
    /**
     * Get the request data within the form request (see
     * {@link #getRequestDataKeys()} for details. The first argument passed gives
     * the name of the retrieved data.
     * 
     * @param id the identifier for the request data
     * @return the request datum corresponding to the given id, if it exists,
     *         null, otherwise
     */
    public XMLContent getRequestData(String id);
    
    /**
     * Get the ids of all request data items.
     * 
     * @return a Set of Strings giving the request data ids contained within
     *         the form request
     */
    public Set getRequestDataKeys();
    
}
