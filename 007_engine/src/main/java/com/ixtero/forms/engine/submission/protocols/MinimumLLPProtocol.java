package com.ixtero.forms.engine.submission.protocols;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.submission.transport.CommLayerConnection;
import com.ixtero.forms.api.submission.transport.Protocol;
import com.ixtero.forms.api.submission.transport.TransportException;
import com.ixtero.forms.engine.content.DefaultContent;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipeConfiguration;

import java.io.IOException;
import java.io.InputStream;

// MinimumLLPProtocol ---------------------------------------------------
/**
 * Represents a link-layer communication protocol.
 */
/*package*/ class MinimumLLPProtocol
    implements Protocol
{
    private final CommLayerConnection connection;
    
    private final SimpleByteParser parser = new SimpleByteParser(
            MinimumLLPProtocolFactory.startBlock, MinimumLLPProtocolFactory.endBlock);
    
    /** Buffer used to read in chunks from the input stream. Held internally to save recreating it per request. */
    private final byte[] buffer = new byte[1024];
    
    // ----------------------------------------------------------------------
    //    Construction & Destruction
    // ----------------------------------------------------------------------
    public MinimumLLPProtocol(CommLayerConnection connection)
    {
        super();
        this.connection = connection;
    }
    
    // ----------------------------------------------------------------------
    //    Close
    // ----------------------------------------------------------------------
    /**
     * Actually closes the connection.
     *
     */
    public void close()
        throws TransportException
    {
        this.connection.close();
    }

    // ----------------------------------------------------------------------
    //    Message Exchange
    // ----------------------------------------------------------------------
    /**
     * Sends a request and returns the response.
     */
    public Content send(Content request)
        throws TransportException
    {
        // This is very simple - it effectively wraps the content up in start and end blocks,
        // and retrieves a matching end block wrapped response.
        
        // This protocol relies on the start and end blocks not existing within the request content
        // to work.
        
        int invocationCount = MinimumLLPProtocolFactory.invocationCount;
        DefaultContent responseContent;
        
        try
        {
            // Send the start block, the content and then the end block.
            this.connection.write(MinimumLLPProtocolFactory.startBlock);
            InputStream requestStream = request.getStream();
            
            // Send the content stream to the connection fully.
            try
			{
		        do
		        {
		            int read = requestStream.read(this.buffer);
		            if (read < 0)
		                break;
		            this.connection.write(this.buffer, 0, read);
		        }
		        while (true);
			}
            
            // Close the stream when done.
            finally
            {
				requestStream.close();
			}
            
            // Send the end block and flush the buffer.
            this.connection.write(MinimumLLPProtocolFactory.endBlock);
            this.connection.flush();
            
            // Read the response from the service.
            byte[] response = this.parser.readMessage(this.connection);
            
            responseContent = new DefaultContent(response);
        }
        
        // Package inner IOExceptions into the TransportException and throw 'em.
        catch (IOException exception)
        {
            throw new TransportException("IO error occurred during communication.", exception);
        }
        
        if (PipeConfiguration.counter != 0)
        {
            invocationCount++;
            MinimumLLPProtocolFactory.invocationCount = invocationCount;
        }
        
        return responseContent;
    }
    
    // ----------------------------------------------------------------------
    //    Error Handling
    // ----------------------------------------------------------------------
    /**
     * Closes the protocol silently (not throwing any exceptions). If there is an
     * error it will be logged.
     */
    public void closeSilently()
    {
        try
        {
            // Do whatever is necessary to seamlessly close the protocol, logging any exceptions
            // that occur.
            this.connection.close();
        }
        catch (TransportException exception)
        {
            // This is slightly redundant, because transports should log their own errors,
            // but this ensures that something will happen.
            MinimumLLPProtocolFactory.log.warn("There was an error closing the connection.", exception);
        }
    }
}
