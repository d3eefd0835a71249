package com.ixtero.forms.engine.submission.protocols;

import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.submission.transport.CommLayerConnection;
import com.ixtero.forms.api.submission.transport.Protocol;
import com.ixtero.forms.api.submission.transport.ProtocolFactory;
import com.ixtero.forms.api.submission.transport.TransportException;

import org.apache.log4j.Logger;

public class MinimumLLPProtocolFactory implements ProtocolFactory
{
    // ----------------------------------------------------------------------
    //    Constants & Statics
    // ----------------------------------------------------------------------
    static final Logger log = Logger.getLogger(MinimumLLPProtocolFactory.class);
    
    static final byte[] startBlock = new byte[] { 0x0b };
    static final byte[] endBlock = new byte[] { 0x1c, 0x0d };
    
    // ----------------------------------------------------------------------
    //    Construction
    // ----------------------------------------------------------------------
    public MinimumLLPProtocolFactory(ParameterSet parameters)
    {
        super();
    }
    
    // ----------------------------------------------------------------------
    //    Implementation ProtocolFactory
    // ----------------------------------------------------------------------
    public Protocol getProtocol(CommLayerConnection connection)
            throws TransportException
    {
        return new MinimumLLPProtocol(connection);
    }












    // ----------------------------------------------------------------------
    //    Instrumentation
    // ----------------------------------------------------------------------
    public static int invocationCount = 0;

}
