package com.ixtero.forms.api.retrieval.pipe;

import com.ixtero.forms.api.retrieval.Form;

import java.io.Serializable;

/**
 * A transformation of the form content.
 * <p>
 * 
 *  
 */
public interface Pipe extends Serializable {

    /**
     * Transform the form based on the data within the context. There are no
     * restrictions on the transformations or data access permitted on the 
     * context and form.
     *  
     * @param context the context providing the data
     * @param form the form to be transformed
     * @return the transformed form
     */
    public Form execute(PipelineContext context, Form form) throws InterruptedException, PipeException;
    
    /**
     * A pipe may be designed to operate only if a condition holds on the
     * context. The condition specifies a relationship between a property and
     * a value.
     * 
     * @return the condition for applying the pipe
     */
    public PipeCondition getCondition();
    
}
