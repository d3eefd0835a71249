/*
 * Joins the left string and then the right, with types 4 and 5 read as empty; "ab" and "c" give
 * "abc".
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.ValueObject;

class StringConcatExpression
    extends BinaryExpression
{
	final ValueObject
	evaluate(Context ctx)
	{
		return new ValueObject(new StringBuffer().append(
			this.left.evalString(ctx)).append(this.right.evalString(ctx)).toString());
	}
}
