package com.ixtero.forms.api.submission.transport;

/**
 * A closed strategy for connecting and sending to the data service.
 * <p>
 * 
 * Transport strategies may differ on their communication channels, protocols
 * used above the transport, and other communication approaches. These 
 * implementations are opaque to API clients.
 * <p>
 * 
 *  
 */
public interface Transport {
    
    public TransportConnection getConnection() throws TransportException;
    
}
