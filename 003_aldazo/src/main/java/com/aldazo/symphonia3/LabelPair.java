/*
 * Reads a label whose encoding depends on version: a wide string from 832 on and a plain string
 * before. A secondary wide string is read only from 881 on when split is set, and otherwise
 * secondary stays null.
 */
package com.aldazo.symphonia3;

import java.io.IOException;

final class LabelPair
{
	private String primary;
	private String secondary;
	
	final void read(Stream in, int version, boolean split) throws IOException
	{
		if (version >= 832)
		{
			primary = in.readWideString();

			if (version >= 881 && split)
				secondary = in.readWideString();
		}
		else
			primary = in.readString();
	}
	final String getPrimary()
	{
		return primary;
	}
	final String getSecondary()
	{
		return secondary;
	}
}
