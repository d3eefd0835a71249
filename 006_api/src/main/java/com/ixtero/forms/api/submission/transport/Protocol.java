package com.ixtero.forms.api.submission.transport;

import com.ixtero.forms.api.Content;

/**
 * A protocol provides a communication method over a persistent connection.
 * <p>
 * 
 *  
 */
public interface Protocol {
    
    public Content send(Content content) throws TransportException;
    
    public void close() throws TransportException;
    
    public void closeSilently();

}
