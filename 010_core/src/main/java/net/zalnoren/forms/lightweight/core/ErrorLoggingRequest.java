package net.zalnoren.forms.lightweight.core;

import java.util.Date;

import net.zalnoren.BadRequestException;
import net.zalnoren.IRequest;
import net.zalnoren.common.queue.LogData;

import org.apache.commons.lang.Validate;

public final class ErrorLoggingRequest implements IRequest, LogData
{
	private static final long serialVersionUID = 1L;

	private ErrorLogData errorLogData;
	private Date date;

	public ErrorLogData getErrorLogData()
	{
		return errorLogData;
	}

	public void setErrorLogData(ErrorLogData errorLogData)
	{
		this.errorLogData = errorLogData;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	public void validate() throws BadRequestException
	{
		try
		{
			Validate.notNull(errorLogData, "errorLogData can not be null");
		}
		catch(Exception e)
		{
			throw new BadRequestException("Invalid ErrorLoggingRequest: " + e.getMessage());
		}
	}
}
