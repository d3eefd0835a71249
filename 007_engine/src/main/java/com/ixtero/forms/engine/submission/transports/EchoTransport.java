package com.ixtero.forms.engine.submission.transports;

import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.submission.transport.Transport;
import com.ixtero.forms.api.submission.transport.TransportConnection;
import com.ixtero.forms.api.submission.transport.TransportException;

public class EchoTransport implements Transport
{
    public EchoTransport(ParameterSet parameters)
    {
        super();
    }

    // ----------------------------------------------------------------------
    //    Implementation Transport
    // ----------------------------------------------------------------------
    @Override
    public TransportConnection getConnection() throws TransportException
    {
        return new NullTransportConnection(null);
    }
    
    public static boolean toggled;
}
