package com.aldazo.symphonia3;

/**
 * This interface defines the getXXX methods appropriate for accessing
 * the contents of an advanced validation rule.
 */
public interface MVAdvancedValidationRule
{
	/**
	 * Get the rule text.
	 */
	public String getRule();
	
	/**
	 * Get the regular expression to use for fields matching the rule.
	 */
	public String getRegExp();
}
