/*
 * Fills instance data inside an XForms-style XML form with rows from a named tabular datasource.
 * execute walks from the form's document element to a model, then to the root element of one of
 * its instances, then to the configured insertion root; that node is the template for each row.
 * Every row writes mapped column values as text at paths relative to a working node, can mirror
 * them into context properties, and appends that node under the template's parent. The connection
 * is closed before the form, changed in place, goes on to the next pipe.
 */
package com.ixtero.forms.engine.retrieval.pipeline.pipes;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.XMLContent;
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
import com.ixtero.forms.engine.retrieval.datasource.tabular.PipelineContextTabularDatasource;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.TabularDatasourcePipeConfiguration;
import com.ixtero.forms.engine.xml.DomException;
import com.ixtero.forms.engine.xml.DomUtil;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This pipe looks up values from a tabular datasource (such as a database)
 * and inserts the resulting data into the form.
 * 
 */
public class TabularDatasourcePipe implements Pipe {
  
  /**
   * Sentinel compared by identity against each column result. A match means the column has no
   * value, which is separate from a null value, and it only matters for required mappings.
   */
  public static final Object UNDEFINED_COLUMN_VALUE = new Object();

  private final Pipe next;
  
  private final PipeCondition condition;
  
  private final DatasourceFactory datasourceFactory;
  
  private final TabularDatasourcePipeConfiguration config;
  
  /**
   * Construct a TabularDatasourcePipe.
   * @param condition the condition for execution.
   * @param datasourceFactory the factory for building datasources for this pipe
   * @param config the configuration for this pipe
   * @param next the next pipe to execute after this one; must not be null
   */
  public TabularDatasourcePipe(PipeCondition condition, DatasourceFactory datasourceFactory,
                               TabularDatasourcePipeConfiguration config, Pipe next) {
    // The check runs before any field is set, so every normal path through execute can end by
    // delegating to next.
    if (next == null) throw new NullPointerException("Next pipe cannot be null");
    this.next = next;
    this.condition = condition;
    this.config = config;
    this.datasourceFactory = datasourceFactory;
  }
  
  /* (non-Javadoc)
   * @see com.ixtero.forms.api.retrieval.pipe.Pipe#execute(com.ixtero.forms.api.retrieval.pipe.PipelineContext, com.ixtero.forms.api.retrieval.Form)
   */
  public Form execute(PipelineContext context, Form callerForm) throws PipeException, InterruptedException {
      // This is read from the static Operation.firstOnly flag, shared by all pipes that read it.
      // Here it decides whether UPDATE works on a copy and whether the row loop stops after one
      // row.
      boolean firstOnly = Operation.firstOnly;
    if (!condition.holds(context)) return next.execute(context, callerForm);

    // get this form in dom form
    Content content = callerForm.getContent();
    // Only XMLContent exposes the DOM needed for node selection and text setting below; other
    // content fails before the datasource is looked up.
    if (!(content instanceof XMLContent))
      throw new PipeException("Form content is not xml.  Cannot insert data into non-xml content.");
    XMLContent form = (XMLContent)content;
    
    TabularDatasource ds;
    TabularDatasourceConnection ptabconn;
    Node renderRoot;
    String extensionFrameXPath;

    // get datasource
    try {
      ds = datasourceFactory.getTabularDatasource(config.getDatasourceName());
    } catch (ConfigurationException e) {
      throw new PipeException("There was an error preparing the connection to the datasource.", e);
    }

    // get connection
    try {
      // The query receives the pipeline context. The connection it returns is closed in the
      // finally block after the row loop.
      ptabconn = ds.query(context);

    } catch (DatasourceException e) {
      throw new PipeException("There was an error obtaining the datasource for this pipe.", e);
    }
    
    // identify the render root
    Element form_element;
    try {
      form_element = form.getDocument().getDocumentElement();
    } catch (FormsException e) {
      throw new PipeException("There was an error getting the document element of the form.", e);
    }

    extensionFrameXPath = buildModelXPath(config.getModelXPath());
    try {
      // Each selectUniqueNode is resolved relative to the node found by the step before, narrowing
      // renderRoot from model to instance data root to insertion root. Each error message names
      // the path built up to that step.
      renderRoot = DomUtil.selectUniqueNode(form_element, extensionFrameXPath);
    } catch (DomException e) {
      throw new PipeException(
          "There was a problem locating the insertion root point - "
          + "the xforms model at " + extensionFrameXPath + " could not be located. "
          + "Check that the path specified for the insertion root is valid "
          + "and that your namespaces match.", e);
    }
    
    // locate the data for this form
    String instanceDataXPath = buildInstanceXPath(config.getInstanceXPath());
    try {
      renderRoot = DomUtil.selectUniqueNode(renderRoot, instanceDataXPath);
    } catch (DomException e) {
      throw new PipeException(
          "There was a problem locating the insertion root point - "
          + "the instance data document at " + extensionFrameXPath + "/" + instanceDataXPath + " could not be located. "
          + "Check that the path specified for the insertion root is valid "
          + "and that your namespaces match.", e);
    }
    
    // locate the root element for inserting data
    String insertionRoot = config.getInsertionRoot();
    try {
      renderRoot = DomUtil.selectUniqueNode(renderRoot, insertionRoot);
    } catch (DomException e) {
      throw new PipeException(
          "There was a problem locating the insertion root point at " + extensionFrameXPath + "/" + instanceDataXPath + "/" + insertionRoot + ". " 
          + "Check that the path specified for the insertion root is valid "
          + "and that your namespaces match.", e);
    }
    // The parent is captured before any node is moved, because every row's node is appended to it.
    Node parent = renderRoot.getParentNode();
    
    // clone the node 
    Node clone;
    // For UPDATE without firstOnly, the template itself is filled, and appendChild then moves it
    // to the end of its parent. For APPEND, or for UPDATE with firstOnly, a deep copy is filled
    // and added, leaving the template in place.
    if (config.getOperation() == Operation.UPDATE) {
      // only if using update operation
      if (firstOnly) {
        clone = renderRoot.cloneNode(true);
      } else {
        // otherwise we can just update the existing one
        clone = renderRoot;
      }
    } else {
      // otherwise we'll be appending regardless.
      clone = renderRoot.cloneNode(true);
    }
    
    // loop through result set building new nodes for each entry and 
    // appending them to the datastream
    try {
      // With no rows nothing is appended and the template keeps its original values.
      while (ptabconn.nextRow()) {
        for (ColumnMapping mapping : (List<ColumnMapping>) config.getColumnMappings()){
          Object result;
          try {
            result = ptabconn.getColumn(mapping.getColumnName());
          } catch (DatasourceException e) {
            throw new PipeException("There was an error getting a column from datasource '" + ds + "'.", e);
          }
          // An undefined value writes nothing to the node. Only a required mapping turns it into
          // an error, worded by whether the datasource reads from the pipeline context.
          if (result == UNDEFINED_COLUMN_VALUE) {
            // ignore values not set, unless the column is required
            if (mapping.isRequired()) {
              if (ds instanceof PipelineContextTabularDatasource) {
                throw new PipeException(
                    "The required parameter '" + mapping.getColumnName() + "' could not be found in the pipeline context. ");
              } else {
                throw new PipeException(
                    "There is no value for required column '" + mapping.getColumnName() + "' in datasource " + ds + ".");
              }
            }
          } else {
            try {
              String path = mapping.getPath();
              Node nodeToSetValue = DomUtil.selectUniqueNode(clone, path);
              // The path is resolved relative to the current working node, not the document.
              // setNodeText receives null for a null value and the toString form otherwise.
              DomUtil.setNodeText(nodeToSetValue, result == null ? null : result.toString());
            } catch (DomException e) {
              throw new PipeException("There was an error setting value '" + result + "' to node at path '" + mapping.getPath() + "', "
              + "relative to the insertion root of '" + extensionFrameXPath + "/" + instanceDataXPath + "/" + insertionRoot + "'. " 
              + "Check that a text node exists under this location, and that your namespaces match.", e);
            }
          }
          // The value is copied whenever a context name is configured, null staying null. A later
          // row overwrites the same property, so the last row processed wins.
          if (mapping.getCopyIntoContextAs() != null) {
            context.setContextProperty(mapping.getCopyIntoContextAs(), result == null ? null : result.toString());
          }
        }
        // insert element
        parent.appendChild(clone);

        // clone again if there will be more executions
        clone = renderRoot.cloneNode(true);
        // The next working node is copied from renderRoot after the append. Under UPDATE without
        // firstOnly, renderRoot is the node just filled, so later rows start from the first row's
        // values; under APPEND it is the unchanged template. With firstOnly the loop ends after
        // one appended row.
        if (firstOnly) break;
      }
    } catch (DatasourceException e) {
      throw new PipeException("Error getting next row from datasource", e);
    } finally {
      try {
        // This runs on every exit from the loop. If closing fails, its PipeException replaces any
        // exception already leaving the try.
        ptabconn.close();
      } catch (DatasourceException e) {
        throw new PipeException("Error closing datasource", e);
      }
    }

    // The same Form object is passed on because its DOM was changed in place.
    return next.execute(context, callerForm);    
  }

  /* (non-Javadoc)
   * @see com.ixtero.forms.api.retrieval.pipe.Pipe#getCondition()
   */
  public PipeCondition getCondition() {
    return this.condition;
  }
  
  private final String buildModelXPath(String modelId) {
    // A model id of "m1" gives default:models/xforms:model[@id='m1']; with a null id the first
    // model is used.
    if (modelId != null) {
        return "default:models/xforms:model[@id='" + modelId + "']";
    } else {
      return "default:models/xforms:model[1]";
    }
  }
  
  private final String buildInstanceXPath(String instanceId) {
    if (instanceId != null) {
        return "xforms:instance[@id='" + instanceId + "']/*";
    } else {
      return "xforms:instance[1]/*";
    }
  }
 
}
