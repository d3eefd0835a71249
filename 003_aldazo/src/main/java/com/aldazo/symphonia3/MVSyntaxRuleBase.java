package com.aldazo.symphonia3;

public interface MVSyntaxRuleBase 
{
	/**Returns type of syntax rule
	*/
	int getType();
}
