package com.aldazo.symphonia3;

public interface MVPairedSyntaxRule extends MVSyntaxRuleBase
{
	/**Returns count of fields rule represents
	*/
	int getPairedFieldsCount();

	/**Lookup of paired field (n is from 0 to getPairedFieldsCount -1)
	*/
	MVField getPairedField(int n);

}
