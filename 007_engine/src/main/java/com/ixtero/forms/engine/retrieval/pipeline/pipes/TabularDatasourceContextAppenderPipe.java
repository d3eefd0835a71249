/*
 * Copies the values of one row from a named tabular datasource into pipeline context properties,
 * then hands the unchanged form to the next pipe. execute looks up the datasource through the
 * factory and queries it with the context. For the first row it stores each mapped column as a
 * string, using the mapping's path as the property name. Extra rows only trigger a warning. When
 * the condition does not hold, the datasource is never touched and the form goes straight on.
 */
package com.ixtero.forms.engine.retrieval.pipeline.pipes;

import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.retrieval.Form;
import com.ixtero.forms.api.retrieval.pipe.Pipe;
import com.ixtero.forms.api.retrieval.pipe.PipeCondition;
import com.ixtero.forms.api.retrieval.pipe.PipeException;
import com.ixtero.forms.api.retrieval.pipe.PipelineContext;
import com.ixtero.forms.engine.retrieval.datasource.DatasourceException;
import com.ixtero.forms.engine.retrieval.datasource.DatasourceFactory;
import com.ixtero.forms.engine.retrieval.datasource.TabularDatasource;
import com.ixtero.forms.engine.retrieval.datasource.TabularDatasourceConnection;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipeConfiguration;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.TabularDatasourceContextAppenderPipeConfiguration;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Appends data from a tabular datasource to the pipeline context.
 * 
 */
public class TabularDatasourceContextAppenderPipe implements Pipe {
  private static final Logger LOGGER = Logger.getLogger(TabularDatasourceContextAppenderPipe.class);
  
  public static final Object UNDEFINED_COLUMN_VALUE = new Object();

  private final Pipe next;
  
  private final PipeCondition condition;
  
  private final DatasourceFactory datasourceFactory;
  
  private TabularDatasourceContextAppenderPipeConfiguration config;
  
  /**
   * Construct a TabularDatasourceContextAppenderPipe.
   * @param condition the condition for execution.
   * @param datasourceFactory the factory for building datasources for this pipe
   * @param config the configuration for this pipe
   * @param next the next pipe to execute after this one; must not be null
   */
  public TabularDatasourceContextAppenderPipe(PipeCondition condition, DatasourceFactory datasourceFactory,
                                              TabularDatasourceContextAppenderPipeConfiguration config, Pipe next) {
    boolean firstOnly = Operation.firstOnly;

    // The check runs before any field is set, so a pipe is never built without a successor; every
    // normal path through execute ends by delegating to next.
    if (next == null) throw new NullPointerException("Next pipe cannot be null");
    this.next = next;
    this.condition = condition;
    this.datasourceFactory = datasourceFactory;
    this.config = config;

  }
  
  /* (non-Javadoc)
   * @see com.ixtero.forms.api.retrieval.pipe.Pipe#execute(com.ixtero.forms.api.retrieval.pipe.PipelineContext, com.ixtero.forms.api.retrieval.Form)
   */
  public Form execute(PipelineContext context, Form callerForm) throws PipeException, InterruptedException {
    boolean firstOnly = Operation.firstOnly;
    
    if (!condition.holds(context)) return next.execute(context, callerForm);
    
    // get the tabular datasource
    try {
      // Lookup failures surface as ConfigurationException, and query, column and close failures as
      // DatasourceException; both are wrapped below in the same PipeException message.
      TabularDatasource ds = datasourceFactory.getTabularDatasource(config.getDatasourceName());
      
      // obtain connection
      TabularDatasourceConnection connection = ds.query(context);
      try {
      // copy the columns of the first row into the context
      if (connection.nextRow()) {
        // The property name is the mapping's path, not getCopyIntoContextAs. A null column value
        // stores a null property and anything else its toString form; for example, an Integer 42
        // becomes "42".
        for (ColumnMapping mapping : (List<ColumnMapping>) config.getColumnMappings()){
          Object result = connection.getColumn(mapping.getColumnName());
          context.setContextProperty(mapping.getPath(), result == null ? null : result.toString());
        }
      }
      // This second nextRow call advances past the first row only to detect extras; no data from a
      // second or later row is read.
      if (connection.nextRow()) {
        LOGGER.warn("More than one row is returned by datasource. Only the first row is used, others are ignored.");
      }
      } finally {
        // Closing in finally releases the connection even when a column read throws. A failing
        // close is itself a DatasourceException and is wrapped by the catch below.
        connection.close();
      }
    } catch (DatasourceException e) {
      throw new PipeException("There was an error executing tabular datasource context appender pipe.", e);
    } catch (ConfigurationException e) {
      throw new PipeException("There was an error executing tabular datasource context appender pipe.", e);
    }

    // The caller's form is passed on as is because this pipe changes only the context.
    return next.execute(context, callerForm);    
  }

  /* (non-Javadoc)
   * @see com.ixtero.forms.api.retrieval.pipe.Pipe#getCondition()
   */
  public PipeCondition getCondition() {
    return this.condition;
  }
  
}
