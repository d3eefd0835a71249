package nz.co.aldazo.hms2;

import java.util.EventObject;

/**
 * HMS is shutting down.
 */
public class ShutdownEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public ShutdownEvent(Object source) {
		super(source);
	}
}
