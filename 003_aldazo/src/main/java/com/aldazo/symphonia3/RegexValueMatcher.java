/*
 * Tests strings against a regular expression anchored at both ends, with a leading '!' inverting
 * the outcome; only equalsString does any matching, and the other ValueAccessor members return
 * fixed defaults or do nothing.
 */
package com.aldazo.symphonia3;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

final class RegexValueMatcher implements ValueAccessor
{
	private RE regex;
	private boolean negated;

	RegexValueMatcher(String expression) throws RESyntaxException
	{
		String compExpression;

		// For "!A", negated is set and "^A$" compiled; plain "A" also compiles to "^A$".
		if (expression.length() != 0 && expression.charAt(0) == '!')
		{
			negated = true;
			compExpression = "^" + expression.substring(1) + "$";
		}
		else
		{
			compExpression = "^" + expression + "$";
			negated = false;
		}

		regex = new RE(compExpression, RE.MATCH_MULTILINE);
	}

	// ValueAccessor implementation

	public final void setIntValue(int value)
	{

	}

	public final void setDoubleValue(double value)
	{

	}

	public final boolean equalsString(String value)
	{
		try
		{
			boolean result = regex.match(value);

			return negated ? !result : result;
		}
		catch (Exception e)
		{
			// Any exception while matching returns false, even when negated.
			return false;
		}
	}

	public final boolean matchesString(String value)
	{
		return false;
	}

	public final String getStringValue()
	{
		return "";
	}

	public final int getIntValue()
	{
		return 0;
	}

	public final double getDoubleValue()
	{
		return 0;
	}

}
