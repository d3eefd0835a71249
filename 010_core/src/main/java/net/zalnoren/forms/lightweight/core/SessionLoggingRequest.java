/*
 * Bundles one session's log data with a list of transaction log entries, a client IP address and a
 * date into a single request that can also be queued as log data.
 */
package net.zalnoren.forms.lightweight.core;

import java.util.Date;
import java.util.List;

import net.zalnoren.BadRequestException;
import net.zalnoren.IRequest;
import net.zalnoren.common.queue.LogData;

import org.apache.commons.lang.Validate;

public final class SessionLoggingRequest implements IRequest, LogData
{
	private static final long serialVersionUID = 1L;
	
	private SessionLogData sessionLogData;
	private List transactionLogDataList;
	private String ipAddress;
	private Date date;
	
	public SessionLoggingRequest()
	{
		super();
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public SessionLogData getSessionLogData()
	{
		return sessionLogData;
	}

	public void setSessionLogData(SessionLogData sessionLogData)
	{
		this.sessionLogData = sessionLogData;
	}

	public List getTransactionLogDataList()
	{
		return transactionLogDataList;
	}

	public void setTransactionLogDataList(List transactionLogDataList)
	{
		this.transactionLogDataList = transactionLogDataList;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	/**
	 * Only sessionLogData is checked, and the transaction list, IP address and date may all be
	 * null. Validate.notNull throws IllegalArgumentException carrying the given message, and that
	 * exception is wrapped into BadRequestException so callers see one exception type.
	 */
	public void validate()throws BadRequestException
	{
		try
		{
			Validate.notNull(sessionLogData, "sessionLogData can not be null");
		}
		catch(Exception e)
		{
			throw new BadRequestException("Invalid SessionLoggingRequest: " + e.getMessage());
		}		
	}
}
