/*
 * Forwards a form unchanged to the next pipe in the chain, for places where a pipe slot must be
 * filled but no work is wanted. The no-argument constructor ends the chain at the shared EndPipe
 * with an unconditional condition. The configured constructor takes the next pipe and rejects any
 * parameters.
 */
package com.ixtero.forms.engine.retrieval.pipeline.pipes;

import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.retrieval.Form;
import com.ixtero.forms.api.retrieval.pipe.Pipe;
import com.ixtero.forms.api.retrieval.pipe.PipeCondition;
import com.ixtero.forms.api.retrieval.pipe.PipeException;
import com.ixtero.forms.api.retrieval.pipe.PipelineContext;

/**
 * An empty pipe. Just passes the pipeline through to the
 * next pipe.
 * 
 */
public class EmptyPipe implements Pipe {
  
  // formal pipe key
  public static final String KEY = "empty";
  
  private final Pipe pipeline;
  
  private final PipeCondition condition;

  /**
   * With no arguments the next pipe is the EndPipe singleton, so execute hands back the caller's
   * form as it is.
   */
  public EmptyPipe() {
    this.pipeline = EndPipe.getInstance();
    this.condition = PipeCondition.UNCONDITIONAL;
  }

  public EmptyPipe(ParameterSet params, PipeCondition condition, Pipe pipeline) throws ConfigurationException {
    if (pipeline == null) throw new NullPointerException("Next pipe cannot be null");
    this.pipeline = pipeline;
    this.condition = condition;
    // The check runs after the fields are assigned, but a parameter set with any key still makes
    // construction fail.
    if (params.getPropertyKeys().size() > 0) throw new ConfigurationException(
        "Tried to configure an empty pipe with a non-empty configuration"); 
  }

  /**
   * Delegates straight to the next pipe and returns whatever form that pipe produces.
   */
  public Form execute(PipelineContext context, Form callerForm) throws PipeException, InterruptedException {
    return this.pipeline.execute(context, callerForm);
  }

  public PipeCondition getCondition() {
    return condition;
  }
}
