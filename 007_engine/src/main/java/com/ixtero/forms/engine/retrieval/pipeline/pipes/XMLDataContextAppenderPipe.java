/*
 * Copies values picked by XPath out of an XML document held in the pipeline context into other
 * context properties, leaving the form untouched. execute accepts only datasource names prefixed
 * with "context:" and builds a context-backed XML datasource from the rest of the name. It queries
 * that datasource once, then applies each configured pair of XPath and property name. Any other
 * datasource name ends in a PipeException once the condition holds.
 */
package com.ixtero.forms.engine.retrieval.pipeline.pipes;

import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.retrieval.Form;
import com.ixtero.forms.api.retrieval.pipe.Pipe;
import com.ixtero.forms.api.retrieval.pipe.PipeCondition;
import com.ixtero.forms.api.retrieval.pipe.PipeException;
import com.ixtero.forms.api.retrieval.pipe.PipelineContext;
import com.ixtero.forms.engine.retrieval.datasource.DatasourceException;
import com.ixtero.forms.engine.retrieval.datasource.XMLDatasource;
import com.ixtero.forms.engine.retrieval.datasource.xml.PipelineContextXMLDatasource;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.XMLDataContextAppenderPipeConfiguration;
import com.ixtero.forms.engine.utility.StringPair;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * This pipe uses XPath to extract data from xml content.
 * 
 */
public class XMLDataContextAppenderPipe implements Pipe {
  private static final Logger logger = Logger.getLogger(XMLDataContextAppenderPipe.class);

  private final Pipe next;
  
  private final PipeCondition condition;
  
  private XMLDataContextAppenderPipeConfiguration config;
  
  /**
   * Construct a XMLDataContextAppenderPipe.
   * @param condition the condition for execution.
   * @param config the configuration for this pipe
   * @param next the next pipe to execute after this one; must not be null
   */
  public XMLDataContextAppenderPipe(PipeCondition condition, 
                                   XMLDataContextAppenderPipeConfiguration config, Pipe next) {
    // The check runs before any field is set, so every normal path through execute can end by
    // delegating to next.
    if (next == null) throw new NullPointerException("Next pipe cannot be null");
    this.next = next;
    this.config = config;
    this.condition = condition;
  }

  /* (non-Javadoc)
   * @see com.ixtero.forms.api.retrieval.pipe.Pipe#execute(com.ixtero.forms.api.retrieval.pipe.PipelineContext, com.ixtero.forms.api.retrieval.Form)
   */
  public Form execute(PipelineContext context, Form callerForm) throws InterruptedException, PipeException {
  // When this static, shared flag is true, the loop below applies only the first configured
  // mapping.
  boolean firstOnly = Operation.firstOnly;
    if (!condition.holds(context)) return next.execute(context, callerForm);

    String dataSourceName = config.getDatasourceName();
    
    XMLDatasource ds;
    // For a name of "context:order", the datasource is built with "order".
    if (dataSourceName.startsWith("context:")) {

      // apply a context data source - string content
      ds = new PipelineContextXMLDatasource(dataSourceName.substring("context:".length()));
      {
        XMLContent x;
        try {
          // The query runs once per execution, and every mapping reads from the same resulting
          // content.
          x = ds.query(context);
        } catch (DatasourceException e) {
          throw new PipeException("There was an error querying the datasource.", e);
        }
        String xPath;
        String value;
        // Each pair holds the XPath first and the target context property name second.
        for (StringPair contextMapping : (List<StringPair>) config.getXmlContextMappings()){
          try {
            xPath = contextMapping.getFirst();
            value = x.getFieldValue(xPath);
            // A missing node is not an error. It is logged at debug level and the property is
            // still set, to null.
            if (value == null) {
              if (logger.isDebugEnabled())
                logger.debug("Unable to locate node value using xPath '" + xPath + "'");
            }
            context.setContextProperty(contextMapping.getSecond(), value);
          } catch (FormsException e) {
            throw new PipeException("Error executing pipe.", e);
          }
          // Breaking after the first pair leaves the later properties as they were, neither set
          // nor cleared.
          if (firstOnly) break;
        }
        return next.execute(context, callerForm);
      }
    }
    
    // This line is reached only when the name lacks the prefix, since the prefixed branch always
    // returns or throws.
    throw new PipeException("The xml data source name must start with context:");
  }

  /* (non-Javadoc)
   * @see com.ixtero.forms.api.retrieval.pipe.Pipe#getCondition()
   */
  public PipeCondition getCondition() {
    return this.condition;
  }
}
