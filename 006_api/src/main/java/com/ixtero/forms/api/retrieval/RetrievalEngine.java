package com.ixtero.forms.api.retrieval;

import com.ixtero.forms.api.FormsException;

/**
 * An interface to the retrieval functionality of the Forms system. Every usage
 * of the Forms system is premised on a call to retrieve a Form from this 
 * interface. The RetrievalEngine is responsible for generating and posting the
 * Form definitions.
 * <p>
 * 
 *  
 */
public interface RetrievalEngine {
    
    public static final String DISPLAY_RAW_PARAMETER = "displayRaw";
    
    /**
     * Get the form corresponding to the requested page context.
     * 
     * @param request a context for the form request
     * @return the Form representing the user interface and display context
     * @throws FormsException any exceptional
     *          conditions during retrieval
     */
    public Form getForm(FormRequest request) throws FormsException;
    
}
