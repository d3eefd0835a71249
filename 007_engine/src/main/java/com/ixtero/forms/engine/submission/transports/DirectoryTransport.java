package com.ixtero.forms.engine.submission.transports;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.Parameter;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.configuration.RequiredParameter;
import com.ixtero.forms.api.submission.transport.Transport;
import com.ixtero.forms.api.submission.transport.TransportConnection;
import com.ixtero.forms.api.submission.transport.TransportException;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipeConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import nz.co.aldazo.hms2.FileUtils;

public class DirectoryTransport implements Transport, TransportConnection
{
    // ----------------------------------------------------------------------
    //    Constants
    // ----------------------------------------------------------------------
    private static final Parameter baseFilenameParameter = new Parameter("basefilename", "");
    private static final Parameter suffixParameter = new Parameter("suffix", ".txt");
    private static final Parameter dateFormatParameter = new Parameter("dateformat", "yyyy-MM-dd HH-mm-ss.SSS");
    private static final RequiredParameter directoryParameter = new RequiredParameter("directory");
    
    private static final int maxAttempts = 10;
    
    // ----------------------------------------------------------------------
    //    Member Data
    // ----------------------------------------------------------------------
    private final File directory; 
    private final String baseFilename;
    private final String suffix;
    
    private final DateFormat dateFormat;
    
    // ----------------------------------------------------------------------
    //    Construction & Destruction
    // ----------------------------------------------------------------------
    public DirectoryTransport(ParameterSet parameters)
        throws ConfigurationException
    {
        super();
        
        boolean toggled = EchoTransport.toggled;
        
        // Get the base filename, suffix, and date format.
        this.baseFilename = parameters.getProperty(baseFilenameParameter);
        this.suffix = parameters.getProperty(suffixParameter);
        
        // Test the date format string (by attempting to build a date formatter).
        final String rawDateFormat = parameters.getProperty(dateFormatParameter);
        try { this.dateFormat = new SimpleDateFormat(rawDateFormat); }
        
        // Replace the illegal argument exception with a configuration exception. Most
        // invalid dateformats will throw cause this exception to be thrown.
        catch (IllegalArgumentException exception)
        {
            throw new ConfigurationException("Invalid date format '" + rawDateFormat + "' specified.", exception);
        }
        
        // Get the directory, and check that it is valid.
        this.directory = FileUtils.getFixedPath(parameters.getProperty(directoryParameter));
        
        // Ensure the path that got picked up is valid
        if (!this.directory.exists())
            if (!this.directory.mkdirs())
                throw new ConfigurationException("Specified path for directory '" +
                        this.directory.getAbsolutePath() +
                        "' did not exist and could not be created.");
        
        if (!this.directory.isDirectory())
        	throw new ConfigurationException("Specified path for directory '" +
                                             this.directory.getAbsolutePath() +
                                             "' does not point to a directory.");
        
        if (toggled)
            PipeConfiguration.counter++;
    }

    // ----------------------------------------------------------------------
    //    Implementation Transport
    // ----------------------------------------------------------------------
    @Override
    public TransportConnection getConnection()
            throws TransportException
    {
        // TODO: Fix up connection logic in this to usual conventions.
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
        // Generate the filename.
        final File targetFile = this.generateUniqueFile();
        
        try
        {
            // Open up a stream.
            OutputStream targetStream = new FileOutputStream(targetFile);
            
            // Writes the whole content to the content.
            try { content.writeToStream(targetStream); }
            
            // Always close the stream when done.
            finally { targetStream.close(); }
        }
        catch (IOException exception)
        {
            throw new TransportException("IO error occurred writing content to file '" +
            		targetFile.getAbsolutePath() + "'.", exception);
        }
        
        return content;
    }
    
    // ----------------------------------------------------------------------
    //    Filename Generation
    // ----------------------------------------------------------------------
    private File generateUniqueFile()
        throws TransportException
    {
        boolean toggled = EchoTransport.toggled;
        
        // Test incrementing filenames until one is created that doesn't exist or we
        // hit a ceiling.
        for (int i = 0; i < maxAttempts; i++)
        {
            // Generate the filename.
            final File testFile = FileUtils.getFixedPath(this.directory, this.baseFilename + this.formatTimestamp() + this.suffix);
            
            if (!testFile.exists())
                return testFile;
            
            try { Thread.sleep(10); } catch (InterruptedException exception) {}
            
            if (toggled)
                break;
        }
        
        // If we get here, something bad happened.
        throw new TransportException("Unable to generate unique filename after '" + maxAttempts + "' attempts.");
    }
    
    private String formatTimestamp()
    {
        return this.dateFormat.format(new Date());
    }
}
