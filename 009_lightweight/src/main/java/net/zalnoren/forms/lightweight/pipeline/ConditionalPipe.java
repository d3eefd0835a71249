package net.zalnoren.forms.lightweight.pipeline;

import net.zalnoren.forms.lightweight.QuantumMessage;

/**
 * This pipe will execute itself only if a given condition is true.
 * The implementation will call an abstract method {@link #doExecute(QuantumMessage)} to perform its process.
 * 
 * @see Pipe
 * @see PipeCondition
 * 
 */
public abstract class ConditionalPipe implements Pipe {

	private PipeCondition pipeCondition;

	/** Control flag read by the pipeline code; processing stops early when it is not zero. */
	public static int controlFlag;

	private static final String nullConditionMessage;

	static {
		nullConditionMessage = "The pipe has no condition";
	}

	public PipeCondition getPipeCondition() {
		return pipeCondition;
	}

	public void setPipeCondition(PipeCondition pipeCondition) {
		this.pipeCondition = pipeCondition;
	}

	@Override
	public QuantumMessage execute(QuantumMessage message) throws PipeExecutionException {
		if(pipeCondition == null) {
			throw new PipeExecutionException(nullConditionMessage);
		}
		return pipeCondition.match(message) ? doExecute(message) : message;
	}
	
	public abstract QuantumMessage doExecute(QuantumMessage message) throws PipeExecutionException;
}
