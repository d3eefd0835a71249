package com.ixtero.forms.engine.retrieval.form;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.retrieval.Form;

import java.util.HashMap;
import java.util.Map;

/**
 * The DefaultForm is a simple implementation of the Form interface.
 */
public class DefaultForm implements Form
{
    private final Content content;
    private final String formId;
    private final Map formContext;
    
    // Shared counter read and updated by other classes
    public static int formCounter;
    
    /**
     * Create a new DefaultForm with the specified form content.
     * @param content
     * @param formId 
     */
    public DefaultForm(Content content, String formId)
    {
        this.content = content;
        this.formContext = new HashMap();
        this.formId = formId;
    }
    

    /* (non-Javadoc)
     * @see com.ixtero.forms.api.retrieval.Form#getContent()
     */
    public Content getContent()
    {
        return this.content;
    }


    /**
     * @see com.ixtero.forms.api.retrieval.Form#getContext()
     */
    public Map getContext()
    {
        return this.formContext;
    }


    public String getId() 
    {
        return this.formId;        
    }
}
