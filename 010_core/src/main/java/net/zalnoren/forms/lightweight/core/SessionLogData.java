/*
 * Carries one user session's start and end times, session id, user account and two pms values, and
 * converts them to and from a single comma-separated line. toString writes the six fields in a
 * fixed order, with nulls as the word null and dates through getDateString. fromString reads them
 * back in the same order, so the two methods must change together. The static helpers isNull,
 * getStringValue, getDateString and getDate are also used by TransactionLogData, which shares this
 * line format.
 */
package net.zalnoren.forms.lightweight.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import net.zalnoren.common.queue.LogData;

/**
 * Holds general user session info for session logging.
 *
 */
public class SessionLogData implements LogData
{	
	private static final long serialVersionUID = 4814187514559696405L;
	private Date started;
	private Date ended;
	private String sessionId;
	private String userAccount;
	private String pmsSessionId;
	private String pmsCallbackUrl;
	
	public SessionLogData()
	{	
		super();
	}

	public String getPmsCallbackUrl() 
	{
		return pmsCallbackUrl;
	}

	public void setPmsCallbackUrl(String pmsCallbackUrl)
	{
		this.pmsCallbackUrl = pmsCallbackUrl;
	}

	public String getPmsSessionId() 
	{
		return pmsSessionId;
	}

	public void setPmsSessionId(String pmsSessionId) 
	{
		this.pmsSessionId = pmsSessionId;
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
	
	public String toString()
	{
		// Field order here must match the token order read by fromString. The ", " separator
		// leaves a leading space on each value, which fromString removes with trim.
		return  ((started == null) ? "null" : getDateString(started))  + ", " + 
		((ended == null) ? "null" : getDateString(ended)) + ", " +
		getStringValue(sessionId) + ", " +
		getStringValue(userAccount)  + ", " + 
		getStringValue(pmsSessionId)  + ", " +
		getStringValue(pmsCallbackUrl);
	}
	
	public static SessionLogData fromString(String StringValue)
	{	
		SessionLogData logData = new SessionLogData();
		
		// Comma is the only delimiter, so any field value that contains a comma produces extra
		// tokens and fails the count check below.
		StringTokenizer tokenizer = new StringTokenizer(StringValue, ",");
		System.out.println(tokenizer.countTokens());
		if(tokenizer.countTokens() != 6) throw new IllegalArgumentException("Invalid SessionLogData String: '" + StringValue + "'");
		
		// A token equal to null leaves the field unset, since a new object's fields start as null.
		// Any other text must parse with the date pattern, or the whole string is rejected.
		String value = tokenizer.nextToken().trim();
		if(!isNull(value))
		{
			try
			{
				Date date = getDate(value);
				logData.setStarted(date);
			}
			catch(ParseException e)
			{
				throw new IllegalArgumentException("Invalid SessionLogData String: '" + StringValue + "'");
			}
		}
		
		value = tokenizer.nextToken().trim();
		if(!isNull(value))
		{
			try
			{
				Date date = getDate(value);
				logData.setEnded(date);
			}
			catch(ParseException e)
			{
				throw new IllegalArgumentException("Invalid SessionLogData String: '" + StringValue + "'");
			}
		}
		
		value = tokenizer.nextToken().trim();
		if(!isNull(value))
		{
			logData.setSessionId(value);
		}
		
		value = tokenizer.nextToken().trim();
		if(!isNull(value))
		{
			logData.setUserAccount(value);
		}
		
		value = tokenizer.nextToken().trim();
		if(!isNull(value))
		{
			logData.setPmsSessionId(value);
		}
		
		value = tokenizer.nextToken().trim();
		if(!isNull(value))
		{
			logData.setPmsCallbackUrl(value);
		}
		
		return logData;
	}
	
	protected static String getStringValue(String value)
	{
		return ((value == null) ? "null" : value);
	}
	
	/**
	 * Only the exact text null counts, so a field whose real value is the word null comes back as
	 * Java null after a round trip.
	 */
	protected static boolean isNull(String value)
	{
		return ("null".equals(value));
	}
	
	public static String getDateString(Date date)
	{
		// The pattern ends in S, milliseconds, so toString and getDate keep sub-second precision.
		// A fresh formatter is built on each call because SimpleDateFormat holds mutable state and
		// is not thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss S");
		return sdf.format(date);
	}
	
	public static Date getDate(String dateString) throws ParseException
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss S");
		return sdf.parse(dateString);
	}

	public Date getEnded() {
		return ended;
	}

	public void setEnded(Date ended) {
		this.ended = ended;
	}
}
