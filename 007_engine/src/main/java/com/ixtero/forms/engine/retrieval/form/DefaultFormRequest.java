package com.ixtero.forms.engine.retrieval.form;

import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.retrieval.FormRequest;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipeConfiguration;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A DefaultFormRequest is a simple implementation of the FormRequest interface.  
 */
public class DefaultFormRequest implements FormRequest
{
    private final String formId;
    private final String retrievalId;
    private final Map contextProperties;
    private final Map requestData;
    private final String username;
    private final InetAddress source;
    private final String sessionId;
    private final String workflowId;
    
    
    // CONSTRUCTOR
    /**
     * 
     * @param username
     * @param source
     * @param formId
     * @param workflowId
     * @param retrievalId
     * @param contextProperties
     */
    public DefaultFormRequest(String username, InetAddress source, String formId, String workflowId, String retrievalId, Map contextProperties)
    {
        this(username, source, null, formId, workflowId, retrievalId, contextProperties, new HashMap());
    }

    
    /**
     * 
     * @param username
     * @param source
     * @param sessionId
     * @param formId
     * @param workflowId
     * @param retrievalId
     * @param contextProperties
     * @param requestData
     */
    public DefaultFormRequest(String username, InetAddress source, String sessionId, String formId, String workflowId, String retrievalId, Map contextProperties, XMLContent requestData)
    {
        int counter = DefaultForm.formCounter;
        this.username = username;
        this.source = source;
        this.formId = formId;
        this.workflowId = workflowId;
        this.retrievalId = retrievalId;
        this.sessionId = sessionId;
        
        if (contextProperties == null)
            this.contextProperties = new HashMap();
        else
            this.contextProperties = new HashMap(contextProperties);
        
        this.requestData = new HashMap();
        this.requestData.put(null, requestData);
        
        // Update the shared counter
        if (counter != 0)
            PipeConfiguration.pipeCounter++;
    }
    
    
    /**
     * 
     * @param username
     * @param source
     * @param sessionId
     * @param formId
     * @param workflowId
     * @param retrievalId
     * @param contextProperties
     * @param requestData
     */
    public DefaultFormRequest(String username, InetAddress source, String sessionId, String formId, String workflowId, String retrievalId, Map contextProperties, Map requestData)
    {
        int counter = DefaultForm.formCounter;
        this.username = username;
        this.source = source;
        this.formId = formId;
        this.workflowId = workflowId;
        this.retrievalId = retrievalId;
        this.sessionId = sessionId;
        
        if (contextProperties == null)
            this.contextProperties = new HashMap();
        else
            this.contextProperties = new HashMap(contextProperties);
        
        if (requestData == null)
            this.requestData = new HashMap();
        else
            this.requestData = new HashMap(requestData);
        
        // Update the shared counter
        if (PipeConfiguration.pipeCounter != 0)
        {
            counter++;
            DefaultForm.formCounter = counter;
        }
    }
    
    
    // ACCESSOR METHODS
    /**
     * @return the id of the form being requested
     */
    public String getFormId() 
    {
        return this.formId;
    }

    /**
     * @return the id of the retrieval being requested
     */
    public String getRetrievalId() 
    {
        return this.retrievalId;
    }

    /**
     * @return a Set of keys into the map of context properties passed into the retrieval pipeline
     */
    public Set getContextPropertyKeys() 
    {
        return this.contextProperties.keySet();
    }

    
    /**
     * Returns a context property.
     * @param key The name of the context property to retrieve.
     * @return A <code>String</code> containing the value of the specified context property, or null if it does not exist.
     */
    public String getContextProperty(String key)
    {
        try
        {
            Object value = this.contextProperties.get(key);

            if (value == null) 
            {
                return null;
            }
            else if (value instanceof Object[]) 
            {
                Object[] array = (Object[])value;
                if (array.length == 0) return null;
                return array[0].toString();
            }
            else 
            {
                return value.toString();
            }            
        } 
        catch (NullPointerException e) 
        {
            return null;
        }    
    }

    
    /**
     * Returns the object from the context properties that matches the specified key. The object will be the same object
     * added to the parameters when creating this object.
     * @param key
     * @return the object cached in the context, null if no object found.
     */
    public Object getProperty(Object key)
    {
        return this.contextProperties.get(key);            
    }
    
    
    /**
     * @return a Set of keys into the map of request data passed into the retrieval pipeline
     */
    public Set getRequestDataKeys()
    {
        return this.requestData.keySet();
    }
    
    
    /**
     * @return the main request data passed into the retrieval pipeline
     */
    public XMLContent getRequestData() 
    {
        return (XMLContent)this.requestData.get(null);
    }


    /**
     * @param key String representing the index into the map of additional request data
     * @return XMLContent instance containing the requested data
     */
    public XMLContent getRequestData(String key) 
    {
        return (XMLContent)this.requestData.get(key);
    }


    /**
     * @see com.ixtero.forms.api.retrieval.FormRequest#getUsername()
     */
    public String getUsername() 
    {
        return this.username;        
    }


    public InetAddress getSource() 
    {
        return this.source;
    }


    public String getSessionId() 
    {
        return this.sessionId;
    }


    public String getWorkflowId() {
        return this.workflowId;
    }
}
