package nz.co.aldazo.hms2.exception;

import java.util.List;

/**
 * A profile error that holds the errors of each of the servers or settings that were tried.
 */
public class NestedProfileException extends GlobalProfileException {
	private static final long serialVersionUID = 1L;

	private final List nested;

	public NestedProfileException(String message, List nested) {
		super(message);
		this.nested = nested;
	}

	public String getAllMessages() {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < nested.size(); i++) {
			if (i > 0) {
				buffer.append("\n");
			}
			buffer.append(((Throwable) nested.get(i)).getLocalizedMessage());
		}
		return buffer.toString();
	}
}
