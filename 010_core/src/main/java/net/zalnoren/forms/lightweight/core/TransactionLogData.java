/*
 * Records one form transaction within a session: its timing, ids, user account, and request and
 * response sizes. It converts these to and from a seven-field comma-separated line. It reuses
 * SessionLogData's null marker and date format, so both kinds of line follow the same conventions.
 * toString and fromString must keep the same field order.
 */
package net.zalnoren.forms.lightweight.core;

import java.text.ParseException;
import java.util.Date;
import java.util.StringTokenizer;

import net.zalnoren.common.queue.LogData;

/**
 * Holds log messages for processing a transaction
 *
 */
public class TransactionLogData implements LogData
{
	private static final long serialVersionUID = 933759512151472495L;
	private String sessionId;
	private String formId;
	private String userAccount;
	private int requestDataSize;
	private int responseDataSize;
	private Date started;
	private Date ended;
	
	public TransactionLogData()
	{
		super();
	}

	public Date getEnded() {
		return ended;
	}

	public void setEnded(Date ended) {
		this.ended = ended;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public int getRequestDataSize()
	{
		return requestDataSize;
	}

	public void setRequestDataSize(int requestDataSize)
	{
		this.requestDataSize = requestDataSize;
	}

	public int getResponseDataSize()
	{
		return responseDataSize;
	}

	public void setResponseDataSize(int responseDataSize)
	{
		this.responseDataSize = responseDataSize;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public String getUserAccount()
	{
		return userAccount;
	}

	public void setUserAccount(String userAccount)
	{
		this.userAccount = userAccount;
	}

	public Date getStarted()
	{
		return started;
	}

	public void setStarted(Date sessionStarted)
	{
		this.started = sessionStarted;
	}
	
	public static TransactionLogData fromString(String StringValue)
	{
		TransactionLogData tranData = new TransactionLogData();
		
		StringTokenizer tokenizer = new StringTokenizer(StringValue, ",");
		// Seven tokens are required: two dates, session id, form id, user account, request size
		// and response size. For example, a six-field SessionLogData line is rejected here.
		if(tokenizer.countTokens() !=  7) throw new IllegalArgumentException("Invalid TransactionLogData String: '" + StringValue + "'");		
		
		// Dates use the same null-marker and pattern handling as SessionLogData.fromString, so a
		// non-null token that fails to parse rejects the whole line.
		String value = tokenizer.nextToken().trim();
		if(!SessionLogData.isNull(value))
		{
			try
			{
				Date date = SessionLogData.getDate(value);
				tranData.setStarted(date);
			}
			catch(ParseException e)
			{
				throw new IllegalArgumentException("Invalid TransactionLogData String: '" + StringValue + "'");
			}
		}
		
		value = tokenizer.nextToken().trim();
		if(!SessionLogData.isNull(value))
		{
			try
			{
				Date date = SessionLogData.getDate(value);
				tranData.setEnded(date);
			}
			catch(ParseException e)
			{
				throw new IllegalArgumentException("Invalid TransactionLogData String: '" + StringValue + "'");
			}
		}
		
		value = tokenizer.nextToken().trim();
		if(!SessionLogData.isNull(value))
		{
			tranData.setSessionId(value);
		}
		
		value = tokenizer.nextToken().trim();
		if(!SessionLogData.isNull(value))
		{
			tranData.setFormId(value);
		}
		
		value = tokenizer.nextToken().trim();
		if(!SessionLogData.isNull(value))
		{
			tranData.setUserAccount(value);
		}
		
		value = tokenizer.nextToken().trim();
		// Unlike the dates, the sizes are read leniently: text that is not an integer, including
		// null, leaves requestDataSize at its default of 0 instead of failing.
		try
		{
			int size = Integer.parseInt(value);
			tranData.setRequestDataSize(size);
		}
		catch(Exception e)
		{
			;//do nothing
		}
		
		value = tokenizer.nextToken().trim();
		// The same lenient rule applies as for the request size, so a malformed response size also
		// reads back as 0.
		try
		{
			int size = Integer.parseInt(value);
			tranData.setResponseDataSize(size);
		}
		catch(Exception e)
		{
			;//do nothing
		}
		
		
		return tranData;
	}
	
	public String toString()
	{
		// The sizes are written as plain integers and never as null, so a line built here always
		// parses back to the same two sizes.
		return  
		((started == null) ? "null" : SessionLogData.getDateString(started)) + ", " + 
		((ended == null) ? "null" : SessionLogData.getDateString(ended)) + ", " +
		SessionLogData.getStringValue(sessionId) + ", " +
		SessionLogData.getStringValue(formId) + ", " +
		SessionLogData.getStringValue(userAccount) + ", " +
		
		requestDataSize + ", " +
		responseDataSize;
	}
}
