package com.ixtero.forms.engine.retrieval.pipeline.pipes;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.configuration.ConfigurationException;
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
 * The Transform pipe is configured with an XSLT transform to apply to 
 * all validly referenced data streams.
 * 
 */
public class TransformerPipe implements Pipe {
  
  // formal pipe key
  public static final String KEY = "transformer";
  
  // formal name of key parameter for specifying the transformer
  public static final RequiredParameter TRANSFORM_ID = new RequiredParameter("transform-id");

  private final Pipe next;
  
  private final TransformationEngine engine;

  private final PipeCondition condition;
  
  private final String transformId;

  /**
   * Create a pipe instance bound to the target transformer.
   * @param params the pipe parameters, including the transform id.
   * @param condition the condition for execution.
   * @param engine the transformation engine to use.
   * @param next the next pipe.
   * @throws ConfigurationException
   */
  public TransformerPipe(ParameterSet params, PipeCondition condition, 
                         TransformationEngine engine, Pipe next) throws ConfigurationException {
    this.next = next;
    this.engine = engine;
    this.condition = condition;
    this.transformId = params.getProperty(TRANSFORM_ID);
  }

  /* (non-Javadoc)
   * @see com.ixtero.forms.api.retrieval.pipe.Pipe#execute(com.ixtero.forms.api.retrieval.pipe.PipelineContext, com.ixtero.forms.api.retrieval.Form)
   */
  public Form execute(PipelineContext context, Form callerForm) throws InterruptedException, PipeException {
    if (!condition.holds(context)) return next.execute(context, callerForm);
    // apply transforms as required.
    try {
      Form returnForm = callerForm;
      Content intermediate = returnForm.getContent();
      Content newContent = this.engine.transform(transformId, intermediate, context.getContext());
      if (intermediate != newContent) {
        returnForm = new DefaultForm(newContent, callerForm.getId());
      }
      return next.execute(context, returnForm);
    } catch (TransformException e) {
      throw new PipeException("Error occurred transforming form content.", e);
    }    
  }

  public PipeCondition getCondition() {
    return this.condition;
  }
}
