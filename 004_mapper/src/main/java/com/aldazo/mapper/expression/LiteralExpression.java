/*
 * Constant expression whose value comes from the stream in parse or from one of the constructors.
 * evaluate returns that same object every time.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.ValueObject;

import java.io.EOFException;

final class LiteralExpression
    extends Expression
{
	protected ValueObject value;

	/**
	 * Leaves value null until parse runs.
	 */
	LiteralExpression()
	{
	}

	LiteralExpression(String stringValue)
	{
		value = new ValueObject(stringValue);
	}

	LiteralExpression(int intValue)
	{
		value = new ValueObject(intValue);
	}

	final ValueObject
	evaluate(Context ctx)
	{
		return this.value;
	}

	final boolean
	parse(PcfDataInput in, PcfFile file)
	throws EOFException
	{
		this.value = in.readValue();
		return this.value != null;
	}
}
