/*
 * Evaluates a message and writes it, after an optional prefix and a space, both to standard error
 * and to the owning file's runtime log.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;

import java.io.EOFException;
import java.util.Map;

final class PrintStatement extends Statement
{
	private Expression message;
	private String prefix;
	private PcfFile file;
	
	final void execute(int iterDepth, Context ctx)
	{
		// An empty prefix adds nothing; a prefix of WARN puts "WARN " in front of the message.
		String linepfx = "";
		if(prefix.length() != 0)
		{
			linepfx = prefix + " ";
		}
		String line = linepfx + message.evaluate(ctx);
		System.err.println(line);
		file.getRuntime().appendLine(line);
	}
	// read
	final boolean read(PcfDataInput in, PcfFile file) throws EOFException
	{
		prefix = in.readUnicodeString();
		message = Expression.read(in);
		if(message == null)
		{
			return false;
		}
		return message.parse(in, file);
	}
	final boolean link(Map nametab, PcfFile file)
	{
		// The file is captured during link, so link must run before execute.
		this.file = file;
		return message.validate(nametab);
	}
}
