/*
 * Base for expressions that resolve to a referent rather than a plain value. evaluate, asRef,
 * asContext and asCollection all call referent and cast its result, so a referent of the wrong
 * kind fails with ClassCastException. read2 picks the subclass from a path-type byte.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Collection;
import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.Ref;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;
import com.aldazo.mapper.rimu.ValueObject;

import java.io.EOFException;
import java.util.Map;

abstract class PathExpression
    extends Expression
{
    static final int PATH_ITERATE = 1, PATH_CURRENT = 2,
            PATH_FIELD = 3, PATH_INDEX = 4,
            PATH_SIZE = 5, PATH_ROOT = 6,
            PATH_SOURCE = 7, PATH_PARENT = 8,
            PATH_LENGTH = 9;

	ValueObject
	evaluate(Context ctx)
	{
		// Reads the value through the referent, so it reflects whatever the referent holds at
		// evaluation time.
		return this.asRef(ctx).getReferentValue();
	}

	abstract Referent
	referent(Context ctx);

	final Ref
	asRef(Context ctx)
	{
		return (Ref) this.referent(ctx);
	}

	final Context
	asContext(Context ctx)
	{
		return (Context) this.referent(ctx);
	}

	final Collection
	asCollection(Context ctx)
	{
		return (Collection) this.referent(ctx);
	}

	abstract boolean
	isPresent(Context ctx);

	abstract String
	asString(Context ctx);

	abstract boolean
	isNull2(Context ctx);

	abstract boolean
	isEmpty2(Context ctx);

	/**
	 * Path subclasses read nothing beyond the type byte unless they override this.
	 */
	boolean
	parse(PcfDataInput in, PcfFile file)
	throws EOFException
	{
		return true;
	}

	boolean
	validate(Map fileList)
	{
		return true;
	}

	static Expression
	read2(PcfDataInput in)
	throws EOFException
	{
		// Codes 2 and 3 have no case and, like any unknown byte, raise RimuError 2020, so no
		// unknown byte yields null here.
		switch (in.readByte())
		{
		case PATH_ITERATE:
			{
				return CollectionExpression.readExpression(in);
			}

		case PATH_SIZE:
			{
				return new ObjectFieldExpression();
			}

		case PATH_INDEX:
			{
				return new CollectionIndexExpression();
			}

		case PATH_LENGTH:
			{
				return new FieldReferenceExpression();
			}

		case PATH_ROOT:
			{
				return new FunctionCallExpression();
			}

		case PATH_PARENT:
			{
				return new MethodCallExpression();
			}

		case PATH_SOURCE:
			{
				return new StoredProcedureExpression();
			}

		default :
			{
				throw new RimuError(2020,
				                    "Invalid path expression type in file");
			}
		}
	}
}
