/*
 * Presents an exclusive syntax rule as MVExclusiveSyntaxRule. Each stored field index is resolved
 * to an MVField through SyntaxRulesImpl on first request and cached, so the constructor's syntax
 * rules must be a SyntaxRulesImpl.
 */
package com.aldazo.symphonia3;

final class ExclusiveRule implements MVExclusiveSyntaxRule
{
	private MVField[]				exclusiveFields;
	private ExclusiveSyntaxRule		ruleData;
	private MVSyntaxRules			syntaxRules;

	ExclusiveRule( MVSyntaxRules s, ExclusiveSyntaxRule data )
	{
		syntaxRules = s;
		ruleData = data;
		exclusiveFields = new MVField[data.getFieldIndexes().length];
	}

	public final int getExclusiveFieldsCount()
	{
		return ruleData.getFieldIndexes().length;
	}

	public final MVField getExclusiveField( int x )
	{
		if ( x < 0 )
			throw new BadParameterException( "Specified index " + x + " is less than zero" );
		if ( x >= ruleData.getFieldIndexes().length )
			throw new BadParameterException( "Specified index " + x + " is too high" );

		// Bounds are checked before the cache, and each slot is resolved only once.
		if ( exclusiveFields[x] != null )
			return exclusiveFields[x];

		int index = ruleData.getFieldIndexes()[x];
		MVField field = ( (SyntaxRulesImpl)syntaxRules ).resolveField( index );
		exclusiveFields[x] = field;
		return exclusiveFields[x];
	}

	public final int getType()
	{
		return 4;
	}
};
