package com.aldazo.symphonia3;

import java.io.IOException;

/**
 * This exception indicates that a specified file name or file index
 * is not known to Symphonia.
 */
public class InvalidFileException extends IOException
{
	InvalidFileException(String msg)
	{
		super(msg);
	}
}
