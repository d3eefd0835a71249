package com.ixtero.forms.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base of the forms exceptions. Besides the message and the cause it carries
 * notes that the layers the exception passes through add, so the message
 * combines what each of them knew.
 */
public class CombinedMessageException extends Exception {

	// obfuscator flags read by the subclasses; false keeps the behaviour
	public static boolean flag;
	public static boolean a;

	private final List notes = new ArrayList();

	public CombinedMessageException(String message) {
		super(message);
	}

	public CombinedMessageException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Adds a note to the message of this exception. */
	public void addNote(String note) {
		notes.add(note);
	}

	/** The message followed by the notes. */
	@Override
	public String getMessage() {
		StringBuffer sb = new StringBuffer(String.valueOf(super.getMessage()));
		for (Iterator i = notes.iterator(); i.hasNext();) {
			sb.append("\n").append(i.next());
		}
		return sb.toString();
	}
}
