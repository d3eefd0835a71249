package net.zalnoren.forms.lightweight.pipeline;

import java.io.Serializable;

import net.zalnoren.forms.lightweight.QuantumMessage;

/**
 * Pipe interface, defines an unit of processing.
 * Pipes can be strung together in a pipeline to take to process a message.
 * 
 * @see Pipeline
 * 
 */
public interface Pipe extends Serializable {

	/**
	 * Execute the pipe with the given message.
	 * 
	 * @param message the message
	 * @return the modified message
	 * @throws PipeExecutionException on error
	 */
	QuantumMessage execute(QuantumMessage message) throws PipeExecutionException;
}
