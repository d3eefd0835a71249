package com.aldazo.symphonia3;

/**
 * This interface defines the getXXX accessors used to access the structure of
 * an exclusive syntax rule meta data object.
 */
public interface MVExclusiveSyntaxRule extends MVSyntaxRuleBase
{
	/**
	 * Determine how many exclusive fields are associated with this exclusive list.
	 */
	public int getExclusiveFieldsCount();
	
	/**
	 * Access the indicated exclusive field.
	 */
	public MVField getExclusiveField(int index);
}
