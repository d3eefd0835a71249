/*
 * Pairs an integer index read from the stream with an additive formula and computes that formula
 * while blocking re-entry for the same parent element. active lists the parents whose computation
 * is in progress; a nested call for one of them returns 0.0 or "" instead of recursing. The
 * finally blocks remove the parent again, and both changes to active lock on this.
 */
package com.aldazo.symphonia3;

import java.io.IOException;
import java.util.ArrayList;

final class GuardedExpression
{
	/**
	 * Stays -1 until read loads it from the stream.
	 */
	int index = -1;
	AdditiveExpression formula;
	private ArrayList active = new ArrayList();
	
	final void read(Stream s, int v, MessageItemDef r) throws IOException
	{
		formula = new AdditiveExpression();
		
		index = s.readInt();
		formula.read(s, v, r);
	}
	final double evaluate(FieldDef[] defs, AbstractMessageElement parent, AbstractMessageElement[] _this)
	{
		// guards against recursive evaluation for the same element
		synchronized (this)
		{
			if (active.contains(parent))
				return 0.0;

			active.add(parent);
		}

		try
		{
			return formula.evaluate(defs, parent, _this);
		}
		catch (BadParameterException bpe)
		{
			return 0.0d;
		}
		finally
		{
			synchronized (this)
			{
				active.remove(parent);
			}
		}
	}
	final String evaluateAsString(FieldDef[] defs, AbstractMessageElement parent, AbstractMessageElement[] _this)
	{
		synchronized (this)
		{
			if (active.contains(parent))
				return "";

			active.add(parent);
		}

		try
		{
			return formula.evaluateAsString(defs, parent, _this);
		}
		catch (BadParameterException bpe)
		{
			return "";
		}
		finally
		{
			synchronized (this)
			{
				active.remove(parent);
			}
		}
	}
	/**
	 * Joins the given left side with the formula text, so "total" gives "total = " followed by the
	 * formula.
	 */
	final String describe(String expression)
	{
		StringBuffer b = new StringBuffer(expression);
		
		b.append(" = ");
		b.append(formula.format());
		
		return b.toString();
	}
}
