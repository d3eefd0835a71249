package com.ixtero.forms.api.submission.transport;

/**
 * A layer of communication is required before a protocol can be specified for 
 * the communication with the data service. This interface limits the 
 * communication layers to those producing blocking, persistent connections.
 * <p>
 * 
 * Communication layers may have configuration and other details that are not
 * relevant to the definition of the transport.
 * <p>
 * 
 *  
 */
public interface CommLayer {
    
    /**
     * Get a new connection configured with the information held within this 
     * CommLayer.
     * 
     * @return an open CommLayerConnection over which communication can occur
     * @throws TransportException iff some exceptional state occurs creating the
     *          connection
     */
    public CommLayerConnection getConnection() throws TransportException;
    
    /**
     * Set the communication timeout. The timeout will be effective in just the
     * next call to getConnection, not previous connection instances.
     * 
     * @param timeout the timeout in milliseconds
     */
    public void setCommunicationTimeout(int timeout);

}
