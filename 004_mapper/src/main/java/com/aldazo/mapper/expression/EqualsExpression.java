/*
 * Evaluates both operands, left first, and yields the boolean result of ValueObject.equals on
 * them.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.ValueObject;

class EqualsExpression
    extends BinaryExpression
{
	final ValueObject
	evaluate(Context ctx)
	{
		return new ValueObject(this.left.evaluate(ctx).equals(this.right.evaluate(
			ctx)));
	}
}
