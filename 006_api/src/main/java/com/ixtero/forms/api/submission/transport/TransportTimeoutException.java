package com.ixtero.forms.api.submission.transport;

/**
 * The transport mechanism has timed out. This indicates some timeout setting
 * has been exceeded.
 * <p>
 * 
 *  
 */
public class TransportTimeoutException extends TransportException {

    /**
     * @see com.ixtero.forms.api.submission.transport.TransportException#TransportException(String)
     */
    public TransportTimeoutException(String message) {
        super(message);
    }

    /**
     * @see com.ixtero.forms.api.submission.transport.TransportException#TransportException(String, Throwable)
     */
    public TransportTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }

}
