/*
 * Builds a form request for a fixed workflow. The constructor keeps a map from request-parameter
 * name to context key, plus a set of literal parameters. Each getNextPage call resolves the mapped
 * names against the context, adds the literals, and wraps the result in a NextForm. The static
 * PageFlow.stopAfterFirst flag is read once per call and limits each loop to its first entry. When
 * it does, the first loop also increments the shared PipeConfiguration.breakCount.
 */
package com.ixtero.forms.engine.pageflow;

import com.ixtero.forms.api.configuration.Parameter;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.pageflow.NextPage;
import com.ixtero.forms.api.pageflow.PageFlowException;
import com.ixtero.forms.engine.pageflow.nextpage.NextForm;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipeConfiguration;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class FormRequestingResponseHandler
implements ResponseHandler
{
	private static final Logger logger = Logger.getLogger(FormRequestingResponseHandler.class);

	private final String workflowId;
	private final Map requestParameterMappings;
	private final ParameterSet parameters;

	public FormRequestingResponseHandler(
			final String workflowId,
			final Map requestParameterMappings,
			final ParameterSet parameters)
	{
		this.workflowId = workflowId;
		// Copied, so later changes to the caller's map do not alter this handler's mappings.
		this.requestParameterMappings = new HashMap(requestParameterMappings);
		this.parameters = parameters;
	}

	public Map getRequestParameterMappings()
	{
		// Read-only view over the internal copy taken by the constructor.
		return Collections.unmodifiableMap(requestParameterMappings);
	}

	// Interface methods

    public NextPage getNextPage(
    		final Map context)
	throws PageFlowException
	{
    	// Read once into a local, so both loops see the same value even if the static flag is
    	// flipped during the call.
    	boolean stopAfterFirst = PageFlow.stopAfterFirst;
		logger.debug("Context :" + context);
       final Map requestParameters = new HashMap();
       logger.debug("request parameter mappings : " + requestParameterMappings);
       for(Iterator i = this.requestParameterMappings.keySet().iterator(); i.hasNext();)
       {
           String mappedName = (String) i.next();
           String workflowParameter = (String)this.requestParameterMappings.get(mappedName); 
           // A context key that is absent stores null under the mapped name rather than failing.
           // For example, mapping q to searchTerm with a context holding searchTerm=abc puts
           // q=abc.
           requestParameters.put(mappedName, context.get(workflowParameter));
           if(stopAfterFirst == true)
        	   {
        		   PipeConfiguration.breakCount = PipeConfiguration.breakCount+1;
        	   break;
        	   }
       }
       logger.debug("parameters :"+ this.parameters);
       for(Iterator i = this.parameters.getPropertyKeys().iterator(); i.hasNext();)
       {
           final String key = (String) i.next();
           // Literals are added after the context values, so a literal with the same key as a
           // mapped name replaces the context value.
           requestParameters.put(key, this.parameters.getProperty(new Parameter(key)));
           if(stopAfterFirst == true)
     	   {
       		break;
     	   }
       }

        return new NextForm(this.workflowId, requestParameters);
	}
}
