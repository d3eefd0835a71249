/*
 * Removes one item from an array-like collection at a computed position. read takes the array path
 * and then the index expression from a PCF stream, and link validates both against the procedure
 * map. execute evaluates the index, resolves the collection and removes the item, or raises a
 * numbered RimuError for a negative position, a position past the end, or a collection without
 * removal support.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Collection;
import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.RimuError;

import java.io.EOFException;
import java.util.Map;

final class ArrayRemoveStatement extends Statement
{
	private PathExpression array = null;
	private Expression index = null;
	
	void execute(int depth, Context context)
	{
		// The index is evaluated before the path is resolved, even when the path resolves to no
		// collection and the statement then does nothing.
		int pos = this.index.evalInt(context);
		
		Collection collection = this.array.asCollection(context);
		if(collection != null)
		{
			if(pos < 0)
			{
				throw new RimuError(2075, 1,
									"Cannot remove the array item at index " + pos + " - the index is less than zero");
			}
			else if(pos < collection.getSize())
			{
				// Bit 4 of the supported operations marks support for removal
				if((collection.getSupportedOperations() & 4) != 0)
				{
					collection.removeAt(pos);
				}
				else
				{
					throw new RimuError(2077, 1,
										"This array does not support the remove of items");
				}
			}
			else
			{
				// Example: with a size of 3 and pos 3 this branch is taken, because valid
				// positions run from 0 to 2.
				throw new RimuError(2076, 1,
									"Cannot remove the array item at index " + pos +
									" - the array only has " + collection.getSize() + " elements");
			}
		}
	}

	final boolean read(PcfDataInput in, PcfFile file) throws EOFException
	{
		this.array = (PathExpression) PathExpression.read2(in);
		if(null == this.array || this.array.parse(in, file) == false)
		{
			// When the path cannot be read or parsed, the index expression is never read from the
			// stream.
			return false;
		}

		this.index = Expression.read(in);
		if(null == this.index || this.index.parse(in, file) == false)
		{
			return false;
		}

		return true;
	}

	boolean link(Map procedureMap, PcfFile file)
	{
		if(this.array.validate(procedureMap) == false)
		{
			return false;
		}

		return this.index.validate(procedureMap);
	}
}
