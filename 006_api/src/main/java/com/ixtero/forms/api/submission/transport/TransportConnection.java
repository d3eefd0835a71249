package com.ixtero.forms.api.submission.transport;

import com.ixtero.forms.api.Content;

/**
 * A entry point for sending a message to a data service.
 * <p>
 * 
 *  
 */
public interface TransportConnection {
    
    /**
     * Send a Content object to the remote service. A new socket connection
     * will be established for this each of these requests.
     * 
     * @param message the message to send along this connection
     * @return a message returned from the data service if a message was sent
     *         on this request, null otherwise
     * @throws TransportException iff some exceptional state occurs during 
     *          the transport of the data
     */
    public Content send(Content message) throws TransportException;
    
    /**
     * Close this underlying transport connection permanently. No further calls
     * to send against this connection instance will be forthcoming.
     */
    public void close() throws TransportException;
    
    /**
     * Close this underlying transport connection permanently. No further calls
     * to send against this connection instance will be forthcoming. Any errors
     * occuring when closing this connection will be recorded but not thrown.
     */
    public void closeSilently();
    
}
