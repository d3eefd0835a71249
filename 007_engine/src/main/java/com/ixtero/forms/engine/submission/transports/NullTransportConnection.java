package com.ixtero.forms.engine.submission.transports;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.submission.transport.TransportConnection;
import com.ixtero.forms.api.submission.transport.TransportException;

// NullTransportConnection ----------------------------------------------
/**
 * A connection that returns any content sent to it unchanged.
 */
/*package*/ class NullTransportConnection implements TransportConnection
{
    // ----------------------------------------------------------------------
    //    Construction & Destruction
    // ----------------------------------------------------------------------
    private NullTransportConnection()
    {
        super();
    }
    
    // ----------------------------------------------------------------------
    //    Close
    // ----------------------------------------------------------------------
    @Override
    public void close()
        throws TransportException
    {
    }
    
    @Override
    public void closeSilently()
    {
    }
    
    // ---------------------------------------------------------------------
    //    Content Submission
    // ---------------------------------------------------------------------
    @Override
    public Content send(Content unGroupedContent)
        throws TransportException
    {
        return unGroupedContent;
    }
    
    /*package*/ NullTransportConnection(ConstructorAccessToken token)
    {
        this();
    }
}
