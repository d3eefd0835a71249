/*
 * Builds the evaluation state for each thread from a PcfFile's root state, its options, the shared
 * buffer size and the mapper's double accuracy.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.Mapper;

// Holds one ExecutionState per thread, created from the file's root state.

final class EvaluatorLocal extends ThreadLocal
{
	private final PcfFile baseFile;
	private PcfFile file;

	EvaluatorLocal (PcfFile baseFile, PcfFile file)
	{
		this.baseFile = baseFile;
		this.file = file;
	}

	protected final Object initialValue()
	{
		// The file's class is locked first and the file itself second while the root state and
		// options are read.
		synchronized (this.file.getClass())
		{
			synchronized (this.file)
			{
				return new ExecutionState (
					PcfFile.getRootState (this.file), PcfFile.getBufferSize(),
					Mapper.GetDoubleAccuracy(), this.file.getOptions());
			}
		}
	}

	final Object refresh()
	{
		// Only the calling thread's state is replaced with a fresh one; states already held by
		// other threads stay as they are.
		this.set (this.initialValue());
		return this.get();
	}
}
