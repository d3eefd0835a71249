/*
 * Statement for the skip kind. It reads nothing from the stream, always links successfully and
 * does nothing when executed.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;

import java.io.EOFException;
import java.util.Map;

final class DeadStatement extends Statement
{
	// execute
	final void execute(int iterDepth, Context ctx)
	{
	}

	// read
	final boolean read(PcfDataInput in, PcfFile file) throws EOFException
	{
		return true;
	}

	final boolean link(Map nametab, PcfFile file)
	{
		return true;
	}

}
