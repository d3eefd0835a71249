/*
 * Root of the expression tree that is evaluated against a Context. read turns a kind byte into an
 * empty node, parse fills that node from the stream, validate checks it against the file list, and
 * evaluate computes a ValueObject. The evalX helpers turn that result into the Java type an
 * operator needs, and fail with a RimuError when the type does not match.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.RefValue;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;
import com.aldazo.mapper.rimu.ValueObject;

import java.io.EOFException;
import java.util.Map;

abstract class Expression
{
	// Value types 4 and 5 fall back to the default of the requested type instead of failing.
	final boolean
	evalBoolean(Context ctx)
	{
		ValueObject value = this.evaluate(ctx);

		if (value.type() == 0)
		{
			return value.booleanValue();
		}
		else if (value.type() == 4 || value.type() == 5)
		{
			return false;
		}
		else
		{
			throw new RimuError(2012,
			                    "Boolean value expected.");
		}
	}

	final int
	evalInt(Context ctx)
	{
		ValueObject value = this.evaluate(ctx);

		if (value.type() == 1)
		{
			return value.intValue();
		}
		else if (value.type() == 4 || value.type() == 5)
		{
			return 0;
		}
		else
		{
			throw new RimuError(2013,
			                    "Integer value expected");
		}
	}

	final double
	evalDouble(Context ctx)
	{
		ValueObject value = this.evaluate(ctx);

		// Integer values (type 1) widen to double here, so int and double operands can be mixed in
		// double operators.
		if (value.type() == 2)
		{
			return value.doubleValue();
		}
		else if (value.type() == 1)
		{
			return value.intValue();
		}
		else if (value.type() == 4 || value.type() == 5)
		{
			return 0.0;
		}
		else
		{
			throw new RimuError(2014,
			                    "Double value expected");
		}
	}

	final String
	evalString(Context ctx)
	{
		ValueObject value = this.evaluate(ctx);

		if (value.type() == 3)
		{
			return value.stringValue();
		}
		else if (value.type() == 4 || value.type() == 5)
		{
			return "";
		}
		else
		{
			throw new RimuError(2015,
			                    "String value expected");
		}
	}

	final byte[]
	evalBinary(Context ctx)
	{
		ValueObject value = this.evaluate(ctx);

		if (value.type() == 6)
		{
			return value.binaryValue();
		}
		else if (value.type() == 4 || value.type() == 5)
		{
			// Returns a new empty array each time, not a shared one.
			return new byte[0];
		}
		else
		{
			throw new RimuError(2039,
			                    "Binary value expected");
		}
	}

	/**
	 * By default, wraps the computed value in a fresh RefValue; path expressions override this to
	 * return the referent they resolve to.
	 */
	Referent
	referent(Context ctx)
	{
		return new RefValue(this.evaluate(ctx));
	}

	abstract ValueObject
	evaluate(Context ctx);

	static final int KIND_LOOP = 1;
	static final int KIND_BINARY = 2;
	static final int KIND_CONDITIONAL = 3;
	static final int KIND_PATH_EXISTS = 4;
	static final int KIND_LITERAL = 5;
	static final int KIND_PATH = 6;
	static final int KIND_CALL = 7;
	static final int KIND_UNARY = 8;
	static final int KIND_PATH_VALUE = 9;

	static Expression
	read(PcfDataInput in)
	throws EOFException
	{
		Expression expr = null;

		// For kinds 2, 6 and 7, the next byte selects the subclass, so these cases consume two
		// bytes. Any unknown byte returns null, and callers must treat that as a parse failure.
		switch (in.readByte())
		{
		case KIND_LOOP:
			{
				expr = new ForEachExpression();
				break;
			}

		case KIND_BINARY:
			{
				expr = BinaryExpression.readOperator(in);
				break;
			}

		case KIND_CONDITIONAL:
			{
				expr = new ConditionalExpression();
				break;
			}

		case KIND_PATH_EXISTS:
			{
				expr = new PathExistsExpression();
				break;
			}

		case KIND_LITERAL:
			{
				expr = new LiteralExpression();
				break;
			}

		case KIND_PATH:
			{
				expr = PathExpression.read2(in);
				break;
			}

		case KIND_CALL:
			{
				expr = UnaryExpression.readOperation(in);
				break;
			}

		case KIND_UNARY:
			{
				expr = new LengthExpression();
				break;
			}

		case KIND_PATH_VALUE:
			{
				expr = new PathValueExpression();
				break;
			}

		default :
			break;
		}

		return expr;
	}

	/**
	 * Called right after read; it consumes the node's body and returns false when the stream holds
	 * no valid node.
	 */
	abstract boolean
	parse(PcfDataInput in, PcfFile file)
	throws EOFException;

	/**
	 * Leaf nodes have nothing to check, so the default accepts.
	 */
	boolean
	validate(Map fileList)
	{
		return true;
	}
}
