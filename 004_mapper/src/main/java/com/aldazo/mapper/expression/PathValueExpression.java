/*
 * Yields the path's encoded string when the path is present and an empty ValueObject otherwise, so
 * a missing path is not an error.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.ValueObject;

import java.io.EOFException;
import java.util.Map;

final class PathValueExpression
    extends Expression
{
    protected PathExpression path;

	final ValueObject
	evaluate(Context cxt)
	{
		ValueObject answer = null;

		if (this.path.isPresent(cxt))
		{
			answer = new ValueObject(this.path.asString(cxt));
		}
		else
		{
			answer = new ValueObject();
		}

		return answer;
	}

	final boolean
	parse(PcfDataInput in, PcfFile file)
	throws EOFException
	{
		// read2 throws on an unknown path type; parse then reads the path's own body.
		this.path = (PathExpression) PathExpression.read2(in);

		if (this.path == null)
		{
			return false;
		}

		if (!this.path.parse(in, file))
		{
			return false;
		}

		return true;
	}

	final boolean
	validate(Map fileList)
	{
		return path.validate(fileList);
	}
}
