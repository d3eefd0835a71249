package com.ixtero.forms.api.retrieval;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.configuration.Configuration;

import java.io.Serializable;
import java.util.Map;

/**
 * The form provided to the user via the RetrievalEngine represents the 
 * user interface and display context.
 * <p>
 * 
 *  
 */
public interface Form extends Configuration, Serializable {

    /**
     * Get the form content defining the user interface.
     * 
     * @return the user interface
     */
    public Content getContent();
    
    /**
     * Get the context data obtained during the generation of the form. This is
     * a window into the data context used during processing - callers may want
     * this data to store various useful values.
     * 
     * @return an unmodifiable Map from String keys to Object values representing
     *         the context
     */
    public Map getContext();
        
}
