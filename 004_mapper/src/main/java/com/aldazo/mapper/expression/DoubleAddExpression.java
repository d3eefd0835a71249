/*
 * Adds both operands as doubles; int operands widen, and types 4 and 5 count as 0.0.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.ValueObject;

class DoubleAddExpression
    extends BinaryExpression
{
	final ValueObject
	evaluate(Context ctx)
	{
		return new ValueObject(this.left.evalDouble(ctx) + this.right.evalDouble(ctx));
	}
}
