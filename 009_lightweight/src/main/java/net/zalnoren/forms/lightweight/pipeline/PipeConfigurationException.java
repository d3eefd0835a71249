/*
 * Configuration errors, as a PipeExecutionException subtype, so handlers catching pipe execution
 * failures catch these too.
 */
package net.zalnoren.forms.lightweight.pipeline;

/**
 * Thrown when there is configuration error.
 * 
 */
public class PipeConfigurationException extends PipeExecutionException {

	public PipeConfigurationException(String message) {
		super(message);
	}

	public PipeConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
