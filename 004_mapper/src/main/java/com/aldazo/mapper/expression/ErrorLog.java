/*
 * Collects RimuError objects and text lines for one run, together with validity and stop-on-error
 * flags that callers set.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.RimuError;

import java.util.ArrayList;

public final class ErrorLog {

	protected boolean valid;
	
	protected ArrayList errors = new ArrayList ();
	
	protected StringBuffer text = new StringBuffer ();

	protected boolean stopOnError;

	ErrorLog () {
	}

	public final void setValid (final boolean validity) {
	
		this.valid = validity;
	}

	public final boolean isValid () {
	
		return this.valid;
	}

	public final void setStopOnError (final boolean stop) {
	
		this.stopOnError = stop;
	}

	public final boolean stopOnError () {
	
		return this.stopOnError;
	}

	/**
	 * Clears only the text and errors; valid and stopOnError keep their values.
	 */
	final void reset () {
	
		text.setLength (0);
		errors.clear ();
	}
	
	public final int getErrorCount () {
	
		return errors.size ();
	}
	
	public final RimuError getError (final int index) {
	
		return (RimuError) errors.get (index);
	}
	
	final void addError (final RimuError error) {
	
		errors.add (error);
	}
	
	final void appendLine (final String s) {
	
		// Each call adds s and a newline, so getText returns every line followed by a newline.
		text.append (s).append ("\n");
	}
	
	public final String getText () {
	
		return text.toString ();
	}
}
