package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.RimuError;

import java.io.EOFException;
import java.util.Map;

/**
 * Statement that raises a user defined error with a message, error code and severity.
 */
final class UserErrorStatement extends Statement
{
	protected Expression message;
	protected Expression errorCode;
	protected Expression severity;

	/**
	 * Always throws the user defined error
	 */
	final void execute (int stackDepth, Context context)
	{
		// Get the message as a String
		String text = this.message.evalString (context);

		// Now get the error code as an integer
		int code = this.errorCode.evalInt (context);

		// Some user error codes are negative - this bit of code makes them
		// positive
		if (code < 0)
		{
			code = code * -1;
		}

		// Now get the severity
		int sev = this.severity.evalInt (context);
		if (sev < 0 || sev > 2)
		{
			// Severities outside 0 to 2 are set to 1
			sev = 1;
		}

		// Error codes below 10000 are offset by 10000
		if (code < 10000)
		{
			code = code + 10000;
		}

		// Now create and throw an error with the specified message and error code
		throw new RimuError (code, "[USER ERROR] " + text, sev);
	}

	/*package*/ final boolean read (PcfDataInput dataInput, PcfFile dataFile)
			throws EOFException
	{
		if (dataInput.getVersion() >= 65544)
		{
			// Now we ave expressions for the message, errorcode and severity
			this.message = Expression.read (dataInput);
			if (null == this.message)
			{
				return false;
			}
			if (this.message.parse (dataInput, dataFile) == false)
			{
				return false;
			}
			this.errorCode = Expression.read (dataInput);
			if (null == this.errorCode)
			{
				return false;
			}
			if (this.errorCode.parse (dataInput, dataFile) == false)
			{
				return false;
			}
			this.severity = Expression.read (dataInput);
			if (null == this.severity)
			{
				return false;
			}
			if (this.severity.parse (dataInput, dataFile) == false)
			{
				return false;
			}

		}
		else
		{

			// Older files store a literal message, error code and severity
			String errorMessage = dataInput.readUnicodeString();

			int errorCode = dataInput.readCount();

			int severity = 1;

			if (dataInput.getVersion() >= 65540)
			{
				severity = dataInput.readCount();
			}

			this.message = new LiteralExpression (errorMessage);
			this.errorCode = new LiteralExpression (errorCode);
			this.severity = new LiteralExpression (severity);

		}

		return true;
	}

	/*package*/ final boolean link (Map procedures, PcfFile file)
	{
		return true;
	}
}
