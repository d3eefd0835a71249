/*
 * Loads one advanced validation rule from a stream and later checks a field value against it. The
 * rule is a compound condition plus an optional regular expression. The stream must hold a true
 * flag, then the condition, then a wide string, in that order. validate consults the
 * per-error-code state first, then the condition, then the pattern.
 */
package com.aldazo.symphonia3;

import java.io.IOException;

import org.apache.regexp.RESyntaxException;

final class AdvancedRule
{
	private CompoundCondition	condition;
	private RegexValueMatcher				pattern;
	private String				regex;

	final void read( Stream s, int version ) throws IOException
	{
		if ( !s.readBoolean() )
			throw new InvalidFileException( "Invalid advanced validation rule" );

		condition = new CompoundCondition();
		condition.readFrom( s, version );
		regex = s.readWideString();

		if ( regex != null && regex.length() != 0 )
		{
			try
			{
				pattern = new RegexValueMatcher( regex );
			}
			catch ( RESyntaxException x )
			{
				throw new InvalidFileException( "Invalid regular expression for advanced validation rule" );
			}
		}
	}

	final Kind validate( int index, AbstractMessageElement object, String data, String itemName, String itemNumber,
			int position, BitWriter state, ValidationErrorCollection errors, boolean pretesting )
	{
		// An error code of 1 skips the check outright, and 2 skips it except while pretesting.
		int errorCode = state.getErrorCode( ErrorCodes.FieldDoesNotMatchAdvancedValidationRuleRegExp );
		if ( errorCode == 1 || 
			 (errorCode == 2 && !pretesting ) )
			return Kind.PASSED;

		if ( condition.evaluate( object ) )
		{
			// With no pattern, because the regex was absent or empty, any value passes once the
			// condition holds.
			if ( pattern == null || pattern.equalsString( data ) )
				return Kind.PASSED;
			else
			{
				// The message numbers rules from 1, so index 0 is reported as rule 1.
				errors.add( new ValidationError( itemName,
						"Field did not match regular expression for advanced validation rule "
								+ new Integer( index + 1 ).toString(),
						ErrorCodes.FieldDoesNotMatchAdvancedValidationRuleRegExp, position, itemNumber,
						errorCode ) );
				return Kind.FAILED;
			}
		}
		else
			return Kind.SKIPPED;
	}

	final CompoundCondition getCondition()
	{
		return condition;
	}

	final String getRegex()
	{
		return regex;
	}
};
