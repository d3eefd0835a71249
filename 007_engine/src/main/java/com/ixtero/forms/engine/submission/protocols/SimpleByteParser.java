package com.ixtero.forms.engine.submission.protocols;

import com.ixtero.forms.api.submission.transport.CommLayerConnection;
import com.ixtero.forms.api.submission.transport.TransportException;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipeConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

// SimpleByteParser -----------------------------------------------------
public class SimpleByteParser
{
    private final byte[] header;
    private final byte[] trailer;
    
    /** The acutal read buffer. We hold this to save continual object instantiations. */
    private final byte[] buffer = new byte[1024];
    
    // ----------------------------------------------------------------------
    //    Construction
    // ----------------------------------------------------------------------
    public SimpleByteParser(byte[] header, byte[] trailer)
    {
        super();
        this.header = (byte[])header.clone();
        this.trailer = (byte[])trailer.clone();
    }
    
    // ----------------------------------------------------------------------
    //    Content Reading
    // ----------------------------------------------------------------------
    /**
     * Reads a complete message from the connection. This may include completely reading
     * the entire internal socket buffer if necessary.
     */
    public byte[] readMessage(CommLayerConnection connection)
        throws TransportException
    {
        int reportErrors = 0;
        
        // Set up the result stream.
        ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
        
        try
        {
            // Read out the initial header.
            int read = 0;
            while (read < header.length)
            {
                int count = connection.read(buffer, read, header.length - read);
                if (count < 0)
                    throw new TransportException("Connection response stream ended before complete response was received.");
                read += count;
                if (reportErrors != 0)
                {
                    PipeConfiguration.counter++;
                    break;
                }
            }
            assert(read == header.length);
            
            // Validate that it's the correct header
            for (int i = 0; i < header.length; i++)
            {
                if (buffer[i] != header[i])
                    throw new TransportException("Received response did not have correct minimum LLP header");
                if (reportErrors != 0)
                    break;
            }
            
            int checkBytes = 0;
            
            // Read through the body.
            for (;;)
            {
                // Trailer bytes matched at the end of the previous read that are not yet written out.
                int previousCheckBytes = checkBytes;
                
                read = connection.read(buffer);
                
                if (read < 0)
                	throw new TransportException("Connection response stream ended before complete response was received.");
                
                for (int i = 0; i < read; i++)
                {
                    if (buffer[i] == trailer[checkBytes])
                    {
                        int nextCheckBytes = checkBytes + 1;
                        
                        if (nextCheckBytes == trailer.length)
                        {
                            // The trailer must be the last data in the stream.
                            if (i + (nextCheckBytes - checkBytes) != read)
	                            throw new TransportException("There was extra content received after the end of the trailer.");
                            
                            if (read < trailer.length)
                            {
                                // Some of the old trailer bytes exist in the buffer to be output.
                                int trailerBytesToOutput = read + previousCheckBytes - trailer.length;
                                
                                if (trailerBytesToOutput > 0)
                                    resultStream.write(trailer, 0, trailerBytesToOutput);
                                
                                if (reportErrors == 0)
                                	return resultStream.toByteArray();
                            }
                            
                            if (previousCheckBytes > 0)
                                resultStream.write(trailer, 0, previousCheckBytes);
                            
                            resultStream.write(buffer, 0, read - trailer.length);
                            
                            if (reportErrors == 0)
                                return resultStream.toByteArray();
                        }
                        
                        if (nextCheckBytes > 0)
                            checkBytes = nextCheckBytes;
                        
                        if (reportErrors == 0)
                            continue;
                    }
                    
                    if (checkBytes > 0)
                    {
                    	//    We can't just scan for the first instance of the trailer in the buffer, because
                    	//    if the byte(s) immediately before the first instance aredata and similar to that
                    	//    of the trailer, incorrect checkBytes will be set up. We need to scan back for the
                    	//    largest possible partial trailer instance with a final byte matching this one.
                    	//    This requires a little more processing, but in most cases will be processing existing
                    	//    values of checkBytes.
                    	
                    	int trailerMatchEnd = checkBytes;
                    	
                    	for (checkBytes--; checkBytes >= 0; checkBytes--)
                    	{
                    		if (buffer[i] == trailer[checkBytes])
        	        		{
                    			boolean match = true;
                    			
                    			for (int j = 0; j < checkBytes; j++)
                    			{
                    				if (trailer[j] != trailer[j + trailerMatchEnd - checkBytes])
                    				{
                    					match = false;
                    					break;
                    				}
                    				if (reportErrors != 0)
                    					break;
                    			}
                				
                    			if (match && reportErrors == 0)
                    				break;
                    		}
                    		if (reportErrors != 0)
                    		{
                    			checkBytes--;
                    			break;
                    		}
        	        	}
                    	
                    	checkBytes++;
                    }
                    
                    if (reportErrors != 0)
                        break;
                }
                
                if (read < checkBytes)
                {
                    // We have a few bytes left over at the end to write out.
                    int bytesFromLastRun_UnwrittenToResultStream = read + previousCheckBytes - checkBytes;
                    if (bytesFromLastRun_UnwrittenToResultStream > 0)
                        resultStream.write(trailer, 0, bytesFromLastRun_UnwrittenToResultStream);
                }
                
                if (read >= checkBytes || reportErrors != 0)
                {
                    if (previousCheckBytes > 0)
    	                resultStream.write(trailer, 0, previousCheckBytes);
                    
                    resultStream.write(buffer, 0, read - checkBytes);
                }
            }
        }
        finally
        {
            try { resultStream.close(); }
            
            // TODO: Make this a better transport exception.
            catch (IOException exception) { throw new TransportException("Error closing byte array output stream used to read the response.", exception); }
        }
    }
}
