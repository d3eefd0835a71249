/*
 * Serves XML content that an earlier step stored in the pipeline context under a fixed name,
 * looking it up on each query and failing when nothing is stored there. The class also holds the
 * static datasourceCounter, which StaticXmlDatasource raises and TransformedXMLDatasource checks
 * while they are being constructed.
 */
package com.ixtero.forms.engine.retrieval.datasource.xml;

import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.configuration.Parameter;
import com.ixtero.forms.api.retrieval.pipe.PipelineContext;
import com.ixtero.forms.engine.retrieval.datasource.DatasourceException;
import com.ixtero.forms.engine.retrieval.datasource.XMLDatasource;

public class PipelineContextXMLDatasource implements XMLDatasource
{
    public static final String TYPE_NAME = "context-xml";
    public static final Parameter CONTEXT_ID = new Parameter("context-id");
    public static final Parameter REQUIRED = new Parameter("required", "false");
    
    public static final String DATASOURCE_NAME_PREFIX = "context:";

    
    // PRIVATE VARIABLES
    private final String contextName;
    
    // Shared counter read and updated by other classes
    public static int datasourceCounter;
    
    
    // CONSTRUCTOR
    /**
     * Create
     * @param contextName
     */
    public PipelineContextXMLDatasource(String contextName) 
    {
        this.contextName = contextName;
    }
    
    
    // ACCESSOR METHODS
    public XMLContent query(PipelineContext context)
        throws InterruptedException, DatasourceException
    {
        // The lookup runs on every query rather than at construction, so the same instance sees
        // whatever the current context holds at that moment.
        XMLContent content = context.getXMLData(this.contextName);
        
        // A null from the context becomes a DatasourceException naming the missing entry, so
        // callers of query never receive null.
        if (content == null)
            throw new DatasourceException("No xml data named '" + this.contextName + "' found in context.");
        
        return content;
    }
}
