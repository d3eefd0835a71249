/*
 * Joins two byte arrays, left then right. Both operands are evaluated first, and types 4 and 5
 * count as empty.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.ValueObject;

class BinaryConcatExpression
    extends BinaryExpression
{
	final ValueObject
	evaluate(Context ctx)
	{
		byte[] arg1 = this.left.evalBinary(ctx);
		byte[] arg2 = this.right.evalBinary(ctx);

		// When one side is empty, the other array is returned as it is, with no copy. Otherwise
		// [1,2] and [3] give a new [1,2,3].
		if (arg1.length == 0)
		{
			return new ValueObject(arg2);
		}

		if (arg2.length == 0)
		{
			return new ValueObject(arg1);
		}

		byte[] answer = new byte[arg1.length + arg2.length];

		System.arraycopy(arg1,
		                 0,
		                 answer,
		                 0,
		                 arg1.length);

		System.arraycopy(arg2,
		                 0,
		                 answer,
		                 arg1.length,
		                 arg2.length);

		return new ValueObject(answer);
	}
}
