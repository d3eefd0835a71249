package com.ixtero.forms.api.submission.transport;

import com.ixtero.forms.api.CombinedMessageException;

/**
 * An exceptional state has occured within the Transport mechanism.
 * <p>
 * 
 * <i>Serialisable exception</i> - exceptions within the transport layer may
 * cause them to be thrown across the protocol factory and reliability factory
 * boundary. Since these factories may be weaved from different jars, these
 * classes must be serialisable.
 * <p>
 * 
 *  
 */
public class TransportException extends CombinedMessageException {

	public static boolean flag = false;
    
    /**
     * Create an exception with the provided message.
     * 
     * @param message the message describing the Exception
     */
    public TransportException(String message) {
        super(message);
    }
    
    /**
     * Create an exception with the provided message and cause.
     * 
     * @param message the message describing the Exception
     * @param cause an error wrapped by this Exception
     */
    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }

}
