package com.aldazo.symphonia3;

/**
 * This interface defines the getXXX methods needed to access the contents of a 
 * advanced validation rule.
 */

public interface MVAdvancedValidation
{
	/**
	 * Get the number of rules for this advanced validation object
	 */
	public int getRuleCount();
	
	/**
	 * Get the rule specified by the index.  Rules in Symphonia are stored in the order
	 * they are read in.
	 */
	public MVAdvancedValidationRule getRule(int index);
	
	/**
	 * Get the regular expression used when all the rules are false.
	 */
	public String getRegExpWhenAllRulesAreFalse();
}
