/*
 * Boolean OR of both operands; the right is skipped when the left is true.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.ValueObject;

class OrExpression
    extends BinaryExpression
{
	final ValueObject
	evaluate(Context ctx)
	{
		return new ValueObject(this.left.evalBoolean(ctx) ||
			this.right.evalBoolean(ctx));
	}
}
