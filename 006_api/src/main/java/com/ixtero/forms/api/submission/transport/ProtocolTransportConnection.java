package com.ixtero.forms.api.submission.transport;

import com.ixtero.forms.api.Content;

/**
 * A transport connection which alows the client to send a Content.
 * <p>
 * 
 * A Protocol is sufficient implementation for a TransportConnection.
 * Encapsulating this implementation allows clients to be closed by type, whereas
 * Protocols monolithically provide both send and close capabilities.
 * <p>
 * 
 *  
 */
class ProtocolTransportConnection implements TransportConnection {
    
    private final Protocol protocol;
    
    /**
     * Create a connection on the basis of the underlying protocol.
     * 
     * @param protocol that underlies this connection
     */
    public ProtocolTransportConnection(Protocol protocol) {
        this.protocol = protocol;
    }

    /**
     * @see com.ixtero.forms.api.submission.transport.TransportConnection#close()
     */
    public void close() throws TransportException {
        protocol.close();
    }

    /**
     * @see com.ixtero.forms.api.submission.transport.TransportConnection#send(com.ixtero.forms.api.Content)
     */
    public Content send(Content message) throws TransportException {
        return protocol.send(message);
    }
    
    /**
     * @see com.ixtero.forms.api.submission.transport.TransportConnection#closeSilently()
     */
    public void closeSilently() {
        protocol.closeSilently();
    }

}
