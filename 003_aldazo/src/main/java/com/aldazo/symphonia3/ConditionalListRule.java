/*
 * Presents a conditional-list syntax rule through MVConditionalListSyntaxRule, turning the rule's
 * stored field indexes into MVField objects only when they are asked for. Each resolved field is
 * cached. Resolution goes through SyntaxRulesImpl.resolveField, so the syntax rules given to the
 * constructor must be a SyntaxRulesImpl or the cast fails.
 */
package com.aldazo.symphonia3;

final class ConditionalListRule implements MVConditionalListSyntaxRule
{
	private MVField[]					conditionalFields;
	private MVField						testField;
	private ConditionalListSyntaxRule	ruleData;
	private MVSyntaxRules				syntaxRules;

	ConditionalListRule( MVSyntaxRules s, ConditionalListSyntaxRule data )
	{
		syntaxRules = s;
		ruleData = data;
		conditionalFields = new MVField[data.getFieldIndexes().length];
	}

	public final int getConditionalFieldsCount()
	{
		return ruleData.getFieldIndexes().length;
	}

	public final MVField getConditionalField( int x )
	{
		if ( x < 0 )
			throw new BadParameterException( "Specified index " + x + " is less than zero" );
		if ( x >= ruleData.getFieldIndexes().length )
			throw new BadParameterException( "Specified index " + x + " is too high" );

		// Each slot is resolved on its first request and reused afterwards.
		if ( conditionalFields[x] != null )
			return conditionalFields[x];

		int index = ruleData.getFieldIndexes()[x];
		MVField field = ( (SyntaxRulesImpl)syntaxRules ).resolveField( index );
		conditionalFields[x] = field;
		return conditionalFields[x];
	}

	public final MVField getTestField()
	{
		if ( testField != null )
			return testField;

		// The test field is resolved and cached the same way.
		int index = ruleData.getConditionFieldIndex();
		testField = ( (SyntaxRulesImpl)syntaxRules ).resolveField( index );
		return testField;
	}

	public final int getType()
	{
		return 2;
	}
};
