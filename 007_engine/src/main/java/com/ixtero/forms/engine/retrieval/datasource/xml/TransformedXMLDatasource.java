/*
 * Serves XML produced by running a named transformation over the output of another XML datasource.
 * The inner datasource id and the transformation name are read from required parameters at
 * construction. The inner datasource itself is fetched from the DatasourceFactory only when query
 * runs, so a bad id shows up per request. Construction also raises PipeConfiguration.pipeCounter
 * by one whenever PipelineContextXMLDatasource.datasourceCounter is not zero.
 */
package com.ixtero.forms.engine.retrieval.datasource.xml;

import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.configuration.RequiredParameter;
import com.ixtero.forms.api.retrieval.pipe.PipelineContext;
import com.ixtero.forms.api.transformer.TransformException;
import com.ixtero.forms.engine.retrieval.datasource.DatasourceException;
import com.ixtero.forms.engine.retrieval.datasource.DatasourceFactory;
import com.ixtero.forms.engine.retrieval.datasource.XMLDatasource;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipeConfiguration;
import com.ixtero.forms.engine.transformer.TransformationEngine;

/**
 * Applies a transformation to the results from an XML datasource.
 */
public class TransformedXMLDatasource implements XMLDatasource
{
    public static final String TYPE_NAME = "transformed-xml";
    private static final RequiredParameter DATASOURCE_PARAMETER = new RequiredParameter("datasource");
    private static final RequiredParameter TRANSFORMATION_PARAMETER = new RequiredParameter("transformation");
    
    private final String datasourceName;
    private final String datasourceId;
    private final String transformationName;
    
    private final TransformationEngine transformationEngine;
    private final DatasourceFactory datasourceFactory;

    
    // CONSTRUCTOR
    /**
     * Create
     * @param datasourceName
     * @param configuration
     * @param datasourceFactory
     * @param transformationEngine
     * @throws ConfigurationException 
     */
    public TransformedXMLDatasource(String datasourceName, ParameterSet configuration, DatasourceFactory datasourceFactory, TransformationEngine transformationEngine)
        throws ConfigurationException
    {
        // Only this snapshot decides the pipeCounter update below. A datasourceCounter of 0 leaves
        // pipeCounter untouched, while 1 or more adds exactly one.
        int counter = PipelineContextXMLDatasource.datasourceCounter;
        this.datasourceName = datasourceName;
        // Only the id is kept here, so the referenced datasource does not need to be resolvable
        // when this one is built.
        this.datasourceId = configuration.getProperty(DATASOURCE_PARAMETER);
        this.transformationName = configuration.getProperty(TRANSFORMATION_PARAMETER);
        
        this.transformationEngine = transformationEngine;
        this.datasourceFactory = datasourceFactory;
        
        // Update the shared counter
        if (counter != 0)
            PipeConfiguration.pipeCounter++;
    }

    
    // ACCESSOR METHODS
    /**
     * Query the datasource.
     */
    public XMLContent query(PipelineContext context)
        throws InterruptedException, DatasourceException
    {
        try {
            XMLDatasource datasource = this.datasourceFactory.getXMLDatasource(this.datasourceId);
            // The pipeline context is handed through unchanged, so the inner datasource sees the
            // same context this query received; a DatasourceException from it propagates as it is.
            XMLContent preTransformContent = datasource.query(context);
        
            // The cast to XMLContent raises ClassCastException when the named transformation
            // returns another content type; the first catch reports that case.
            return (XMLContent)this.transformationEngine.transform(this.transformationName, preTransformContent, context.getContext());
        }
        catch (ClassCastException e) {
            throw new DatasourceException("Content returned from transformation '" + this.transformationName + "' was not XML in transformed XML datasource '" + this.datasourceName + "'.", e);
        }
        catch (TransformException e) {
            throw new DatasourceException("Error running transformation '" + this.transformationName + "' in transformed XML datasource '" + this.datasourceName + "'.", e);
        }
        catch (ConfigurationException e) {
            // Configuration problems met at query time are rethrown as DatasourceException with
            // the cause attached, so callers handle a single checked type besides
            // InterruptedException.
            throw new DatasourceException("There was a problem loading XML datasource '" + this.datasourceId + "' in transformed XML datasource '" + this.datasourceName + "'.", e);
        }
    }
}
