package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.RimuError;

import java.io.EOFException;
import java.util.Map;

import org.w3c.dom.DOMException;

final class StatementBlock extends Statement
{
	protected Statement[] statements;
	protected PcfFile file;

	/**
	 * Executes the statements is this block
	 */
	final void execute (int stackDepth, Context context)
	{
		for (int i = 0; i < this.statements.length; i++)
		{
			try
			{
				// if we are stopping then throw an exception
				if (this.file.isStopped())
				{
					throw new RimuError (2053, 2,
								   "Mapping Stopped");
				}

				this.statements[i].execute (stackDepth, context);
			}
			catch (RimuError rimuError)
			{
				// Rethrow the error if its severity is 'stop' (2), or if it is
				// not a warning (0) and the runtime stops on errors; otherwise
				// record this error and keep going.

				int errSev = rimuError.getSeverity();

				if ( ( ( errSev != 0) && this.file.getRuntime().stopOnError ()) || (errSev == 2))
				{
					// we are going to be finishing with the map now, so disable the logger
					this.file.setLogEnabled (false);

					throw rimuError;

				}

				this.file.getRuntime().addError (rimuError);

			}
			catch (DOMException domException)
			{
				if (this.file.getRuntime().stopOnError ())
				{
					throw new RimuError (2053, 1,
								   "Unexpected XML DOM error occured: " + domException.getMessage());
				}

				this.file.getRuntime().addError (new RimuError (2053,
					    "Unexpected XML DOM error occured: " + domException.getMessage(),
							   1));
			}
			catch (Throwable t)
			{
				if (this.file.getRuntime().stopOnError ())
				{
					throw new RimuError (2030, 1, "Unexpected error");
				}

				this.file.getRuntime().addError (new RimuError (1, "Unexpected error in Statement"));
			}
		}
	}

	/*package*/ final boolean read (PcfDataInput dataInput, PcfFile dataFile)
			throws EOFException
	{
		this.file = dataFile;

		// Get the number of statements associated with this block
		int lineCount = dataInput.readInt();

		this.statements = new Statement[lineCount];

		// Read the statements one by one
		for (int i = 0; i < lineCount; i++)
		{
			// parse this statement from the input stream
			Statement statement = Statement.parseStatement (dataInput);
			if (statement == null)
			{
				return false;
			}
			if (statement.read (dataInput, dataFile) == false)
			{
				return false;
			}

			// Add this line to the list
			this.statements[i] = statement;
		}

		return true;
	}

	/*package*/ final boolean link (Map procedures, PcfFile file)
	{
		for (int i = 0; i < this.statements.length; i++)
		{
			// Link each of the statements one by one
			if (this.statements[i].link (procedures, file) == false)
			{
				return false;
			}
		}

		return true;
	}

}
