package com.aldazo.mapper;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Base exception class of all Mapper exceptions
 */
public abstract class MapperException extends RuntimeException
{
    private Throwable innerException = null;

    public MapperException()
    {

    }

    public MapperException(String message)
    {
        super(message);
    }

    public MapperException(Throwable e)
    {
        innerException = e;
    }

    public MapperException(String message, Throwable e)
    {
        super(message);
        innerException = e;
    }

	/**
	 * Retrieves the the parent throwable associated with the exception (if one exists)
	 */
    public final Throwable getParentException()
    {
        return innerException;
    }

	/**
	 * Prints the stack trace for this exception
	 */
    public void printStackTrace()
    {
        printStackTrace(System.err);
    }

	/**
	 * Prints the stack trace for this exception to the specified stream
	 */
    public void printStackTrace(PrintStream ps)
    {
        PrintWriter pw = new PrintWriter(ps);
        printStackTrace(pw);
        pw.flush();
    }

	/**
	 * Prints the stack trace for this exception to the specified stream
	 */
    public void printStackTrace(PrintWriter s)
    {
        super.printStackTrace(s);

        if (innerException != null)
        {
            s.write("Caused by: ");
            innerException.printStackTrace(s);
        }
    }

}
