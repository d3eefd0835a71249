package com.ixtero.forms.api.submission.transport;

/**
 * A factory for producing new Protocol instances from connections registered
 * at the transport level.
 * <p>
 * 
 *  
 */
public interface ProtocolFactory {
    
    /**
     * Produce a Protocol instance based on the given connection.
     * 
     * @param connection
     *            the communication means over which the protocol should be built
     * @return A protocol instance complete with the state necessary to send and
     *         retrieve data
     * @throws TransportException
     */
    public Protocol getProtocol(CommLayerConnection connection)
            throws TransportException;

}
