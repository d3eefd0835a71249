package com.aldazo.symphonia3;

/**
 * This interface defines the getXXX accessors necessary to access the structure of
 * a conditional list syntax rule meta data object.
 */
public interface MVConditionalListSyntaxRule extends MVSyntaxRuleBase
{
	/**
	 * Determine how many conditional fields are associated with this rule
	 * as a whole.
	 */
	public int getConditionalFieldsCount();
	
	/**
	 * Access the conditional field at the indicated index.
	 */
	public MVField getConditionalField(int index);
	
	/**
	 * Return the single MVField marking the test field of this rule.
	 */
	public MVField getTestField();
}
