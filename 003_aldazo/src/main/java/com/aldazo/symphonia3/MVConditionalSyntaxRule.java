package com.aldazo.symphonia3;

/**
 * This interface defines the getXXX accessor methods used to access the structure
 * of a conditional syntax rule.
 */
public interface MVConditionalSyntaxRule extends MVSyntaxRuleBase
{
	/**
	 * Determine how many conditional fields are associated with this rule.
	 */
	public int getConditionalFieldsCount();
	
	/**
	 * Access the indicated conditional field at the indicated index.
	 */
	public MVField getConditionalField(int index);
	
	/**
	 * Get the test field for this current rule.
	 */
	public MVField getTestField();

}
