package com.ixtero.forms.api.retrieval.pipe;

import com.ixtero.forms.api.CombinedMessageException;

/**
 * Exceptional state has occured during the execution of a pipe. 
 * <p>
 * 
 * This exception may represent a action blocked for security reasons or an
 * incorrect transformation.
 * <p>
 * 
 *    
 */
public class PipeException extends CombinedMessageException {

    /**
     * @see com.ixtero.forms.api.CombinedMessageException#CombinedMessageException(String)
     */
    public PipeException(String message) {
        super(message);
    }

    /**
     * @see com.ixtero.forms.api.CombinedMessageException#CombinedMessageException(String, Throwable)
     */
    public PipeException(String message, Throwable cause) {
        super(message, cause);
    }
    
}
