package com.ixtero.forms.engine.retrieval.pipeline.pipes;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.XHTMLContent;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.Parameter;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.configuration.RequiredParameter;
import com.ixtero.forms.api.retrieval.Form;
import com.ixtero.forms.api.retrieval.pipe.Pipe;
import com.ixtero.forms.api.retrieval.pipe.PipeCondition;
import com.ixtero.forms.api.retrieval.pipe.PipeException;
import com.ixtero.forms.api.retrieval.pipe.PipelineContext;
import com.ixtero.forms.api.transformer.TransformException;
import com.ixtero.forms.engine.retrieval.form.DefaultForm;
import com.ixtero.forms.engine.transformer.TransformationEngine;

/**
 * Renders an XHTMLContent form from an XML form datastream and a rendering stylesheet.
 * If the "displayRaw" flag is set on the pipeline context, the data stream is passed
 * to the next pipe unaltered.
 * 
 */
public class RenderXHTMLPipe implements Pipe {
  
  public static final String KEY = "render-xhtml";
  
  // formal parameters
  public static final Parameter SCHEMA = new Parameter("schema");
  public static final Parameter NAMESPACE = new Parameter("namespace");
  public static final RequiredParameter FILE = new RequiredParameter("file");
  
  private final Pipe next;

  private final TransformationEngine transformationEngine;
  
  private final PipeCondition condition;
  
  private final String transformer = "renderXHTMLTransform";

  /**
   * Create a pipe instance bound to the rendering transform.
   * @param params the pipe parameters.
   * @param condition the condition for execution.
   * @param transformationEngine the transformation engine to use.
   * @param next the next pipe; must not be null.
   * @throws ConfigurationException
   */
  public RenderXHTMLPipe(ParameterSet params, PipeCondition condition, TransformationEngine transformationEngine, Pipe next) throws ConfigurationException {
    if (next == null) throw new NullPointerException("Next pipe cannot be null");
    this.next = next;
    this.condition = condition;
    this.transformationEngine = transformationEngine;
  }

  /* (non-Javadoc)
   * @see com.ixtero.forms.api.retrieval.pipe.Pipe#execute(com.ixtero.forms.api.retrieval.pipe.PipelineContext, com.ixtero.forms.api.retrieval.Form)
   */
  public Form execute(PipelineContext context, Form callerForm) throws InterruptedException, PipeException {
    try {
      // should this pipe do its work?
      if (!condition.holds(context)) return next.execute(context, callerForm);
      // if "display raw" flag is set then just pass through.
      if (Boolean.TRUE.toString().equals(context.getContextProperty("displayRaw"))) return next.execute(context, callerForm);
      Content result = this.transformationEngine.transform(transformer, callerForm.getContent(), context.getContext());
      // look for problems...
      if (!(result instanceof XHTMLContent)) {
        throw new PipeException("The xslt transformer used to render xhtml must "
          + "return an XHTMLContent instance, not a '" + result.getClass() 
          + "'. Check that the method parameter in the xsl:output element is set to xhtml.");
      }
      return next.execute(context, new DefaultForm(result, callerForm.getId()));
    } catch (TransformException e) {
      throw new PipeException("Error transforming form.", e);
    }    
  }

  public PipeCondition getCondition() {
    return this.condition;
  }
}
