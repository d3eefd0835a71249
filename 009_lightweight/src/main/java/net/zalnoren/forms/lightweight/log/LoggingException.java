/*
 * A checked logging failure that carries a message, with or without a cause.
 */
package net.zalnoren.forms.lightweight.log;

import nz.co.aldazo.hms2.exception.HMSException;

public class LoggingException extends HMSException {
	private static final long serialVersionUID = -8778776585104602220L;
	
	public LoggingException(String message) {
		super(message);		
	}

	public LoggingException(String message, Throwable cause) {
		super(message, cause);		
	}
}
