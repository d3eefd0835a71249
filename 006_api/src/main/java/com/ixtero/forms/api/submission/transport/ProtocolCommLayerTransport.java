package com.ixtero.forms.api.submission.transport;

import com.ixtero.forms.api.CombinedMessageException;

/**
 * A transport build from a ProtocolFactory and a CommLayer.
 * <p>
 * 
 * Transport factories compose multiple layers.
 * <p>
 * 
 *  
 */
public abstract class ProtocolCommLayerTransport implements Transport {
    
    private final ProtocolFactory protocolFactory;
    
    private final CommLayer commLayer;
    
    /**
     * Create a transport based on a given protocol factory and communication
     * layer. These identify specific requirements for the
     * transport and are concerned with its configuration.
     * 
     * @param protocolFactory the protocol schema factory to use for retrieving a
     *        protocol for a connection
     * @param commLayer the strategy by which to supply a connection
     *        for the transport
     */
    public ProtocolCommLayerTransport(ProtocolFactory protocolFactory, 
            CommLayer commLayer) {
        boolean bb = TransportException.flag;
        this.protocolFactory = protocolFactory;
        this.commLayer = commLayer;
        if (bb) CombinedMessageException.flag = !CombinedMessageException.flag;
    }
    

    /**
     * Get the connection to use for the transport.
     */
    public TransportConnection getConnection() throws TransportException {
        boolean bb = TransportException.flag;
        ProtocolTransportConnection tc = new ProtocolTransportConnection(
                protocolFactory.getProtocol(commLayer.getConnection()));
        if (CombinedMessageException.flag) TransportException.flag = !bb;
        return tc;
    }

}
