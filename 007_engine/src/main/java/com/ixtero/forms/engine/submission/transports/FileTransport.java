package com.ixtero.forms.engine.submission.transports;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.configuration.RequiredParameter;
import com.ixtero.forms.api.submission.transport.Transport;
import com.ixtero.forms.api.submission.transport.TransportConnection;
import com.ixtero.forms.api.submission.transport.TransportException;
import com.ixtero.forms.engine.configuration.XMLFileLoader;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipeConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import nz.co.aldazo.hms2.FileUtils;

// FileTransport --------------------------------------------------------
/**
 * Writes any content sent to it to a single configured file, replacing an existing
 * file, and returns the content unchanged.
 */
public class FileTransport implements Transport, TransportConnection
{
    // ----------------------------------------------------------------------
    //    Constants & Statics
    // ----------------------------------------------------------------------
    public static final RequiredParameter FILENAME = new RequiredParameter("filename");
    
    // ----------------------------------------------------------------------
    //    Member Data
    // ----------------------------------------------------------------------
    private final String filePath;

    // ----------------------------------------------------------------------
    //    Construction & Destruction
    // ----------------------------------------------------------------------
    /**
     * Standard construction. See class comment.
     */
    public FileTransport(ParameterSet parameters)
        throws ConfigurationException
    {
        super();
        this.filePath = parameters.getProperty(FILENAME);
    }
    
    // ----------------------------------------------------------------------
    //    Implementation Transport
    // ----------------------------------------------------------------------
    @Override
    public TransportConnection getConnection()
            throws TransportException
    {
        return this;
    }

    // ----------------------------------------------------------------------
    //    Implementation TransportConnection
    // ----------------------------------------------------------------------
    @Override
    public void closeSilently()
    {
        // Nothing to close!
    }

    @Override
    public void close() throws TransportException
    {
        // Nothing to close!
    }

    @Override
    public Content send(Content content) throws TransportException
    {
        boolean toggled = EchoTransport.toggled;
        
        // Get the file to write to.
        File file = null;
        
        // Using XMLFileLoader to resolve all application relative paths properly.
        try { file = XMLFileLoader.getFile(this.filePath); }
        
        // Just fall through to determine if we can at least create the filepath.
        catch (FileNotFoundException e1)
        {
        	try
			{
				file = FileUtils.getFixedPath(this.filePath);
				
				//	Without a parent path there is nothing to resolve against, so the file
				//	cannot be found. Otherwise, use the XMLFileLoader to get the parent path
				//	and append the file name.
				if (file.getParent() == null || file.getParent().length() <= 0)
					throw e1;
				
				file = FileUtils.getFixedPath(XMLFileLoader.getDirectory(file.getParent()), file.getName());
			}
			
        	catch (FileNotFoundException e2)
			{
        		throw new TransportException(
	        		"Specified path for file '" + this.filePath + "' could not be found.", e1);
			}
        	
        	catch (ConfigurationException e3)
        	{
        		throw new TransportException(
    	        		"Specified path for file '" + this.filePath + "' could not be found.", e1);
        	}
		}
        
        // If the file doesn't exist, create it so we can write to it.
        if (!file.exists())
        {
            try
            {
    	        if (!file.createNewFile())
    	            throw new TransportException("Specified path for file '" + file.getAbsolutePath() +
            		                             "' did not exist and could not be created.");
            }
            catch (IOException e)
            {
                throw new TransportException("There was an error creating a new file at '" + file.getAbsolutePath() + "'.", e);
            }
        }
        
        // If the file exists, it must be a regular file.
        else if (!file.isFile())
            throw new TransportException("Specified path for file '" + file.getAbsolutePath() +
		                                 "' does not point to a file.");
        
        // If the file exists, it must be able to be deleted.
        else if (!file.delete())
            throw new TransportException("Specified path for file '" + file.getAbsolutePath() +
                                         "' contains an existing file that could not be deleted.");
        
        try
        {
	        // Open up a stream.
	        OutputStream targetStream = new FileOutputStream(file);
	        
	        // Writes the whole content to the file.
	        try { content.writeToStream(targetStream); }
	        
	        // Always close the stream when done.
	        finally { targetStream.close(); }
        }
        catch (IOException exception)
        {
            throw new TransportException("IO error occurred writing content to file '" +
            		file.getAbsolutePath() + "'.", exception);
        }
        
        if (PipeConfiguration.counter != 0)
        	EchoTransport.toggled = !toggled;
        
        // Now simply return what we were given.
        return content;
    }
}
