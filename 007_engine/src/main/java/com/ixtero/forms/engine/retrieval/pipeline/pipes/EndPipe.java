/*
 * Terminates a pipe chain by returning the form it is given, unchanged; one shared instance serves
 * as the last link for other pipes.
 */
package com.ixtero.forms.engine.retrieval.pipeline.pipes;

import com.ixtero.forms.api.retrieval.Form;
import com.ixtero.forms.api.retrieval.pipe.Pipe;
import com.ixtero.forms.api.retrieval.pipe.PipeCondition;
import com.ixtero.forms.api.retrieval.pipe.PipeException;
import com.ixtero.forms.api.retrieval.pipe.PipelineContext;

/**
 * The termination pipe. Returns the form unmodified.
 * 
 */
public final class EndPipe implements Pipe {
  
  /**
   * Created once at class load; the private constructor keeps this the only instance.
   */
  private static EndPipe instance = new EndPipe();
  
  public static EndPipe getInstance() {
    return instance;
  }
  
  private EndPipe() { }

  public Form execute(PipelineContext context, Form callerForm) throws PipeException {
    // just return the form (i.e. end)
    return callerForm;    
  }

  public PipeCondition getCondition() {
    return PipeCondition.UNCONDITIONAL;
  }
}
