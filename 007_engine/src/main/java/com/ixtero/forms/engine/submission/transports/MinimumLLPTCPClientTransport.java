package com.ixtero.forms.engine.submission.transports;

import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.submission.transport.ProtocolCommLayerTransport;
import com.ixtero.forms.engine.submission.commlayers.TCPClientCommLayer;
import com.ixtero.forms.engine.submission.protocols.MinimumLLPProtocolFactory;

public class MinimumLLPTCPClientTransport extends ProtocolCommLayerTransport
{
    public MinimumLLPTCPClientTransport(ParameterSet parameters) throws ConfigurationException
    {
        super(new MinimumLLPProtocolFactory(parameters), new TCPClientCommLayer(parameters));
    }
}
