package com.ixtero.forms.engine.submission.transports;

import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.submission.transport.ProtocolCommLayerTransport;
import com.ixtero.forms.engine.submission.commlayers.TCPServerCommLayer;
import com.ixtero.forms.engine.submission.protocols.MinimumLLPProtocolFactory;

public class MinimumLLPTCPServerTransport extends ProtocolCommLayerTransport
{
    public MinimumLLPTCPServerTransport(ParameterSet parameters) throws ConfigurationException
    {
        super(new MinimumLLPProtocolFactory(parameters), new TCPServerCommLayer(parameters));
    }
}
