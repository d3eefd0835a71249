package net.zalnoren.forms.lightweight.pipeline;

import nz.co.aldazo.hms2.exception.HMSException;

/**
 * Exception thrown when there is an error during pipe execution.
 * 
 */
public class PipeExecutionException extends HMSException {

	public static boolean controlFlag;
	public static boolean enabled;
	public static boolean guardFlag;
	public static int a;

	public PipeExecutionException(String message) {
		super(message);
	}

	public PipeExecutionException(String message, Throwable cause) {
		super(message, cause);
	}

}
