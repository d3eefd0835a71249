/*
 * Statement for the no-op kind. It reads nothing and does nothing, and it inherits the default
 * link, which always succeeds.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;

import java.io.EOFException;

final class NopStatement extends Statement
{
	final void execute(int iterDepth, Context ctx)
	{
	}

	final boolean read(PcfDataInput in, PcfFile file) throws EOFException
	{
		return true;
	}
}
