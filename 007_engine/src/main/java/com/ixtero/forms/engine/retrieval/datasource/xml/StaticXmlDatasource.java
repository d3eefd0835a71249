/*
 * Serves the XML read from one file whose location comes from the required resource parameter. The
 * constructor resolves the file once, so a missing file fails at configuration time. Each query
 * then opens the file afresh and parses it through a DefaultXMLContentFactory. Construction also
 * raises PipelineContextXMLDatasource.datasourceCounter by one, but only while
 * PipeConfiguration.pipeCounter is not zero.
 */
package com.ixtero.forms.engine.retrieval.datasource.xml;

import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.configuration.RequiredParameter;
import com.ixtero.forms.api.retrieval.pipe.PipelineContext;
import com.ixtero.forms.engine.configuration.XMLFileLoader;
import com.ixtero.forms.engine.content.DefaultXMLContentFactory;
import com.ixtero.forms.engine.retrieval.datasource.DatasourceException;
import com.ixtero.forms.engine.retrieval.datasource.XMLDatasource;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipeConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Returns the content from a file on disk.
 */
public class StaticXmlDatasource implements XMLDatasource
{
    public static final String TYPE_NAME = "static-xml";
    public static final RequiredParameter RESOURCE = new RequiredParameter("resource");

    
    // PRIVATE VARIABLES
    private final String datasourceName;
    private final File resourceFile;
    
    private final DefaultXMLContentFactory contentFactory; 

    
    // CONSTRUCTOR
    /**
     * Create
     * @param datasourceName
     * @param configuration
     * @throws ConfigurationException 
     */
    public StaticXmlDatasource(String datasourceName, ParameterSet configuration)
        throws ConfigurationException
    {
        // The counter is read before the file lookup. If the lookup throws, the constructor exits
        // before the update and the counter stays as it was.
        int counter = PipelineContextXMLDatasource.datasourceCounter;
        String resourceValue = configuration.getProperty(RESOURCE);
        
        this.datasourceName = datasourceName;
        
        this.contentFactory = new DefaultXMLContentFactory();
        
        try {
            // Resolving the file here rather than in query turns a missing resource into a
            // ConfigurationException naming this datasource before any request runs.
            this.resourceFile = XMLFileLoader.getFile(resourceValue);            
        } catch (FileNotFoundException e) {
            throw new ConfigurationException("The source file for the static xml datasource '" + this.datasourceName + "' could not be found.", e);
        }
        
        // Update the shared counter
        if (PipeConfiguration.pipeCounter != 0) {
            // The value written is the one read on entry plus one. Example: with datasourceCounter
            // at 2 and pipeCounter at 1 it becomes 3; with pipeCounter at 0 it stays 2.
            counter++;
            PipelineContextXMLDatasource.datasourceCounter = counter;
        }
    }
    
    
    // ACCESSOR METHODS
    /**
     * Reads the resource file as XML content.
     */
    public XMLContent query(PipelineContext context)
        throws InterruptedException, DatasourceException
    {
        try {
            // A new stream is opened on each call, so later queries pick up edits to the file on
            // disk without rebuilding the datasource.
            return this.contentFactory.createXMLContent(new FileInputStream(this.resourceFile));
        } 
        catch (FormsException e) {
            // All three failure branches produce the same message with the file's absolute path
            // and the datasource name, so the message alone does not tell a parse failure from a
            // read failure.
            throw new DatasourceException("There was an error reading from '" + this.resourceFile.getAbsolutePath() + "' in static xml datasource '" + this.datasourceName + "'.");
        } 
        catch (FileNotFoundException e) {
            throw new DatasourceException("There was an error reading from '" + this.resourceFile.getAbsolutePath() + "' in static xml datasource '" + this.datasourceName + "'.");
        } 
        catch (IOException e) {
            throw new DatasourceException("There was an error reading from '" + this.resourceFile.getAbsolutePath() + "' in static xml datasource '" + this.datasourceName + "'.");
        }
    }
}
