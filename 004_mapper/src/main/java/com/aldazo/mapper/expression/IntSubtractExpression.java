/*
 * Subtracts right from left as ints, with left evaluated first; overflow wraps without an error.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.ValueObject;

class IntSubtractExpression
    extends BinaryExpression
{
	final ValueObject
	evaluate(Context ctx)
	{
		return new ValueObject(this.left.evalInt(ctx) - this.right.evalInt(ctx));
	}
}
