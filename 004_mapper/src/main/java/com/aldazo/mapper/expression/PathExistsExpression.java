/*
 * Tests whether a path resolves and, when a field is named, whether that optional field exists in
 * the resolved context. It always yields a boolean.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.ValueObject;

import java.io.EOFException;
import java.util.Map;

final class PathExistsExpression
    extends Expression
{
    protected PathExpression path;
    protected NamedMoniker field;

	final ValueObject
	evaluate(Context ctx)
	{
		ValueObject answer = new ValueObject();

		if (!this.path.isPresent(ctx))
		{
			answer.setValue(false);
		}
		else
		{
			// A field with type info 0 means no field check, so the presence of the path alone
			// gives true.
			if (this.field.getTypeInfo() != 0)
			{
				answer.setValue(this.path.asContext(ctx).optionalFieldExists(this.field));
			}
			else
			{
				answer.setValue(true);
			}
		}

		return answer;
	}

	final boolean
	parse(PcfDataInput in, PcfFile file)
	throws EOFException
	{
		this.path = (PathExpression) PathExpression.read2(in);

		if (this.path == null)
		{
			return false;
		}

		if (!this.path.parse(in, file))
		{
			return false;
		}

		this.field = new NamedMoniker();

		if (!this.field.readFrom(in, file))
		{
			return false;
		}

		// A trailing value must be present, but it is not kept.
		if (null == in.readValue())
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
