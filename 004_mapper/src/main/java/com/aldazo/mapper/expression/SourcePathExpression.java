/*
 * Path over a Resolvable: referent returns its current result and isPresent reports whether one
 * exists. asString, isNull2 and isEmpty2 always throw RimuError 3999.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;

class SourcePathExpression
    extends PathExpression
{
    /**
     * Supplied by the constructor and may be shared with other holders.
     */
    private Resolvable sources;

	SourcePathExpression(Resolvable stream)
	{
		this.sources = stream;
	}

	Referent
	referent(Context ctx)
	{
		// An unresolved stream is reported as RimuError 2000, whose message calls it source
		// collections of different lengths.
		if (!this.sources.isResolved())
		{
			throw new RimuError(2000,
			                    "Source collections of different lengths.");
		}

		return this.sources.getResult();
	}

	final boolean
	isPresent(Context ctx)
	{
		return this.sources.isResolved();
	}

	final String
	asString(Context ctx)
	{
		throw new RimuError(3999,
			"RimuCallOverCollections::NextSourceExpression::getEncodedValue - Should not be called", 2);
	}

	public final String
	toString()
	{
		return "PathLiteral()";
	}

	final boolean
	isNull2(Context ctx)
	{
		throw new RimuError(3999,
			"RimuCallOverCollections::NextSourceExpression::isNull - Should not be called", 2);
	}

	final boolean
	isEmpty2(Context ctx)
	{
		throw new RimuError(3999,
			"RimuCallOverCollections::NextSourceExpression::isEmpty - Should not be called", 2);
	}
}
