/*
 * Signals a callback URL that fails the white-list check, carrying a message and an optional cause
 * through the pipe-execution exception type.
 */
package net.zalnoren.forms.lightweight.pipeline.formsession;

import net.zalnoren.forms.lightweight.pipeline.PipeExecutionException;

/**
 * 
 * Exception used when encountering callback url whitelisting errors.
 * 
 */
public class CallbackUrlWhiteListingException extends PipeExecutionException {
    private static final long serialVersionUID = -5305625114975791114L;

    public CallbackUrlWhiteListingException(String message, Throwable e) {
        super(message, e);
    }
    
}
