/*
 * Runs a message through an optional request pipeline, forwards it to the next component and then
 * runs the reply through an optional response pipeline, with tracing before and after. service
 * calls executeRequestPipeline, forwardToNext and executeResponsePipeline in that order, and each
 * step's output feeds the next. A context entry can skip the next component so the request itself
 * becomes the reply. A PipeExecutionException from either pipeline is wrapped in a
 * ComponentServiceException that names this component.
 */
package net.zalnoren.forms.lightweight.component;

import java.util.Map;

import net.zalnoren.forms.lightweight.QuantumMessage;
import net.zalnoren.forms.lightweight.pipeline.PipeExecutionException;
import net.zalnoren.forms.lightweight.pipeline.Pipeline;

public class PipelinesComponent extends AbstractComponent 
{
	/**
	 * Holds the separators used in error messages (entries 0 and 5), the two error-message
	 * prefixes (1 and 2), the context key "goto" (4) and the value "response" (3) that skips the
	 * next component.
	 */
	private static final String[] STRINGS;

	static
	{
		STRINGS = new String[] {
			": ", "The request pipeline failed in ", "The response pipeline failed in ", "response",
			"goto", ": ",
		};
	}
	private Pipeline requestPipeline;
	
	private Pipeline responsePipeline;
	
	private Component nextComponent;
	
	/**
	 * Backs the isTrace and setTrace overrides below.
	 */
	private boolean traceEnabled;

	// Reads length-prefixed segments from the data, XOR-decodes each one and stores it in the table
	private static int unpackStrings(String data, int firstLength, String[] strings, int count)
	{
		int segmentLength = firstLength;
		int index = 0;
		while(true)
		{
			char[] chars = data.substring(index, index + segmentLength).toCharArray();
			int position = 0;
			do
			{
				int key;
				switch(position % 7)
				{
					case 0:
						key = 113;
						break;
					case 1:
						key = 32;
						break;
					case 2:
						key = 32;
						break;
					case 3:
						key = 117;
						break;
					case 4:
						key = 53;
						break;
					case 5:
						key = 61;
						break;
					default:
						key = 40;
						break;
				}
				chars[position] = (char)(chars[position] ^ key);
				position++;
			}
			while(position < chars.length);
			strings[count++] = new String(chars).intern();
			index += segmentLength;
			if(index >= data.length())
				return count;
			segmentLength = data.charAt(index);
			index++;
		}
	}
	public Pipeline getRequestPipeline() 
	{
		return requestPipeline;
	}
	public void setRequestPipeline(Pipeline requestPipeline) 
	{
		this.requestPipeline = requestPipeline;
	}
	public Pipeline getResponsePipeline() 
	{
		return responsePipeline;
	}
	public void setResponsePipeline(Pipeline responsePipeline) 
	{
		this.responsePipeline = responsePipeline;
	}
	@Override
	public QuantumMessage service(QuantumMessage message) throws ComponentServiceException 
	{
		// The request pipeline must run before forwarding, because its output (which may carry a
		// "goto" entry) is what forwardToNext inspects and sends on.
		trace(message);
		message = this.executeRequestPipeline(message);
		QuantumMessage responseMessage = this.forwardToNext(message);
		// The value from the response pipeline, not the forwarded or original message, is what the
		// caller receives.
		message = this.executeResponsePipeline(message, responseMessage);
		trace(message);
		return message;
	}
	
	private QuantumMessage forwardToNext(QuantumMessage message) throws ComponentServiceException
	{
		QuantumMessage responseMessage = null;
		Map context = message.getContext();
		String gotoLabel = null;
		if(context != null)
			gotoLabel = (String)context.get(STRINGS[4]);
		// The constant is the receiver of equals, so a null context or a missing "goto" entry
		// gives false and the message is forwarded normally.
		if(STRINGS[3].equals(gotoLabel))
		{
			// With "goto" set to "response" the next component is never called and the request
			// message is used as the reply.
			responseMessage = message;
		}
		else
			responseMessage = this.nextComponent.service(message);
		
		return responseMessage;
	}
	private QuantumMessage executeResponsePipeline(QuantumMessage message, QuantumMessage responseMessage) throws ComponentServiceException
	{
		// With no response pipeline the reply from forwardToNext passes through unchanged.
		if(this.responsePipeline != null)
		{
			try
			{
				responseMessage = this.responsePipeline.execute(responseMessage);
			}
			catch (PipeExecutionException e) 
			{
				// For a component named "A" the message reads "The response pipeline failed in A:
				// ", with the pipeline's exception kept as the cause.
				throw new ComponentServiceException(STRINGS[2] + 
						   this.getName() + STRINGS[0], e);
			}
		}
		return responseMessage;
	}
	private QuantumMessage executeRequestPipeline(QuantumMessage message) throws ComponentServiceException
	{
		  //call pipeline
		  if(this.requestPipeline != null)
		  {
			  try
			  {
				  // The pipeline may return a different message object, and that object replaces
				  // the original for all later steps.
				  message = this.requestPipeline.execute(message);
			  }
			  catch (PipeExecutionException e) 
			  {
				  throw new ComponentServiceException(STRINGS[1] + 
	 	    		   this.getName() + STRINGS[5], e);
			  }
		  }
		return message;
	}
	public Component getNextComponent() 
	{
		return nextComponent;
	}
	public void setNextComponent(Component nextComponent) 
	{
		this.nextComponent = nextComponent;
	}
	@Override
	public boolean isTrace() 
	{
		return traceEnabled;
	}
	@Override
	public void setTrace(boolean value) 
	{
		this.traceEnabled = value;
	}
}
