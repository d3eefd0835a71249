/*
 * Read-only view of a separator's value, replacements, field path, position and delimiters.
 */
package com.aldazo.symphonia3;

public interface MVSeparator 
{
	String getValue();
	String getReplacementValue();
	String getFieldPath();
	int getPosition();
	String getInitiator();
	String getTerminator();
	String getTerminatorReplacement();
}
