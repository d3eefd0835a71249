package com.aldazo.symphonia3;

public interface MVSyntaxRules
{
	/**Lookup of rule from 0 to getSyntaxRuleCount() -1
	*/
	MVSyntaxRuleBase getSyntaxRule(int nIndex);

	/** Return number of segment syntax rules defined
	 */
	int getSyntaxRuleCount();
}
