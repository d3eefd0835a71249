/*
 * Folds a collection into one value. parse reads, in fixed stream order, the loop variable name,
 * the accumulator name, the source collection, the initial value and the body. evaluate stores the
 * initial value in the accumulator reference. For each cursor result it binds the loop variable
 * and replaces the accumulator with the body's result, then returns the final accumulator value.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.Ref;
import com.aldazo.mapper.rimu.ValueObject;

import java.io.EOFException;
import java.util.Map;

final class ForEachExpression
    extends Expression
{
    private NamedMoniker loopVariable;
    private NamedMoniker accumulator;
    private CollectionExpression source;
    private Expression initial;
    private Expression body;

	final ValueObject
	evaluate(Context ctx)
	{
		ValueObject value = this.initial.evaluate(ctx);

		// The accumulator must already resolve to a Ref in the context, or the cast throws.
		Ref acc = (Ref) ctx.getReferent(this.accumulator);

		acc.setReferentValue(value);

		Resolvable cursor = this.source.openCursor(ctx);

		// If the cursor is unresolved from the start, the body never runs and the initial value is
		// returned.
		while (cursor.isResolved())
		{
			ctx.setReferent(this.loopVariable,
			                cursor.getResult());

			acc.setReferentValue(this.body.evaluate(ctx));
		}

		return acc.getReferentValue();
	}

	final boolean
	parse(PcfDataInput in, PcfFile file)
	throws EOFException
	{
		this.loopVariable = new NamedMoniker();

		if (!this.loopVariable.readFrom(in, file))
		{
			return false;
		}

		this.accumulator = new NamedMoniker();

		if (!this.accumulator.readFrom(in, file))
		{
			return false;
		}

		this.source = (CollectionExpression) CollectionExpression.readExpression(in);

		if (!this.source.parse(in, file))
		{
			return false;
		}

		this.initial = Expression.read(in);

		if (this.initial == null || !this.initial.parse(in, file))
		{
			return false;
		}

		this.body = Expression.read(in);

		if (this.body == null || !this.body.parse(in, file))
		{
			return false;
		}

		return true;
	}

	final boolean
	validate(Map fileList)
	{
		if (!source.validate(fileList))
		{
			return false;
		}

		if (!initial.validate(fileList))
		{
			return false;
		}

		return body.validate(fileList);
	}
}
