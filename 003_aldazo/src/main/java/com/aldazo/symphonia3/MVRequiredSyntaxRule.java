package com.aldazo.symphonia3;

public interface MVRequiredSyntaxRule extends MVSyntaxRuleBase
{
	/**Returns count of fields rule represents
	*/
	int getRequiredFieldsCount();

	/**Lookup of required field (n is from 0 to getRequiredFieldsCount -1)
	*/
	MVField getRequiredField(int n);
}
