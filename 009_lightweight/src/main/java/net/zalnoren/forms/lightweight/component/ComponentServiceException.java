/*
 * Signals that a component's service call failed; it carries a message and, when given, the
 * underlying cause, through the HMSException hierarchy.
 */
package net.zalnoren.forms.lightweight.component;

import nz.co.aldazo.hms2.exception.HMSException;

public class ComponentServiceException extends HMSException {
    public static int debugMode = 0;

	private static final long serialVersionUID = -6556620923246887274L;

	public ComponentServiceException(String message) {
		super(message);
	}
	
    public ComponentServiceException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
