/*
 * Prints the pipeline context and the form content to standard output, then hands the same form to
 * the next pipe. When the condition does not hold, nothing is printed and the call passes straight
 * on.
 */
package com.ixtero.forms.engine.retrieval.pipeline.pipes;

import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.retrieval.Form;
import com.ixtero.forms.api.retrieval.pipe.Pipe;
import com.ixtero.forms.api.retrieval.pipe.PipeCondition;
import com.ixtero.forms.api.retrieval.pipe.PipeException;
import com.ixtero.forms.api.retrieval.pipe.PipelineContext;

import java.io.IOException;

/**
 * Dump the Form to stdout.
 * 
 */
public class StandardOutPipe implements Pipe {
  
  // formal pipe key
  public static final String KEY = "stdout";
  
  private final Pipe next;
  private final PipeCondition condition;

  public StandardOutPipe(ParameterSet params, PipeCondition condition, Pipe next) throws ConfigurationException {
    if (next == null) throw new NullPointerException("Next pipe cannot be null");
    this.next = next;
    this.condition = condition;
    // This pipe accepts no parameters; any key in the set makes construction fail, after the
    // fields have already been assigned.
    if (params.getPropertyKeys().size() > 0) throw new ConfigurationException(
        "Tried to configure an empty pipe with a non-empty configuration");
  }

  public Form execute(PipelineContext context, Form callerForm) throws PipeException, InterruptedException {
    if (!this.condition.holds(context)) {
      return next.execute(context, callerForm);
    }
    System.out.println("Pipeline context:");
    System.out.println(context);
    System.out.println("Form:");
    try {
      // An IOException while writing the content is wrapped in a PipeException, so in that case
      // the next pipe is never run.
      callerForm.getContent().writeToStream(System.out);
    } catch (IOException e) {
      throw new PipeException("An error occurred writing the form to the system output stream", e);
    }
    return next.execute(context, callerForm);    
  }

  public PipeCondition getCondition() {
    return condition;
  }
}
