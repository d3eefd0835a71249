/*
 * Runs one of several statements, chosen by the value of a selector expression, and falls back to
 * an otherwise statement. Cases are kept in a map keyed by the value objects read from the stream,
 * so lookup depends on their equality and hashing. When two cases carry the same value, the
 * statement read last is kept.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.RimuError;
import com.aldazo.mapper.rimu.ValueObject;

import java.io.EOFException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class ChooseStatement extends Statement
{
	protected Expression selector;
	protected Map cases;
	protected Statement otherwise;

	// execute
	final void execute(int iterDepth, Context ctx)
	{
		ValueObject v1 = selector.evaluate(ctx);
		// A missing key yields null, which sends control either to otherwise or, when no otherwise
		// is set, to error 2001.
		Statement statement = (Statement) cases.get(v1);
		if (statement != null)
		{
			statement.execute(iterDepth, ctx);
		}
		else if (otherwise == null)
		{
			throw new RimuError(2001, 0, "No matching when in choose statement");
		}
		else
		{
			otherwise.execute(iterDepth, ctx);
		}
	}

	// read
	final boolean read(PcfDataInput in, PcfFile file) throws EOFException
	{
		selector = Expression.read(in);
		if (selector == null)
		{
			return false;
		}
		if (!selector.parse(in, file))
		{
			return false;
		}
		// Stream order is the selector, then the otherwise statement, then the case count, then
		// each value with its statement. read fails when the otherwise statement is absent.
		otherwise = parseStatement(in);
		if (otherwise == null)
		{
			return false;
		}
		if (!otherwise.read(in, file))
		{
			return false;
		}
		cases = new HashMap();
		int count = in.readInt(); // number of cases
		for (int i = 0; i < count; i++)
		{
			ValueObject value = in.readValue();
			if (null == value)
			{
				return false;
			}
			Statement statement = parseStatement(in);
			if (statement == null)
			{
				return false;
			}
			if (!statement.read(in, file))
			{
				return false;
			}
			cases.put(value, statement);
		}
		return true;
	}

	final boolean link(Map nametab, PcfFile file)
	{
		if (!selector.validate(nametab))
		{
			return false;
		}
		Iterator it = cases.values().iterator();
		while (it.hasNext())
		{
			Statement st = (Statement) it.next();
			if (!st.link(nametab, file))
			{
				return false;
			}
		}
		return otherwise.link(nametab, file);
	}
}
