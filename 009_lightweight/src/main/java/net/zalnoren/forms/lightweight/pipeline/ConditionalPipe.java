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

	// decodes the exception message
	static {
		char[] chars = "".toCharArray();
		int index = 0;
		do {
			int key;
			switch (index % 7) {
				case 0:
					key = 56;
					break;
				case 1:
					key = 10;
					break;
				case 2:
					key = 74;
					break;
				case 3:
					key = 28;
					break;
				case 4:
					key = 12;
					break;
				case 5:
					key = 33;
					break;
				default:
					key = 26;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		nullConditionMessage = new String(chars).intern();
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
