package net.zalnoren.forms.lightweight.core;

import java.util.Date;

import net.zalnoren.common.queue.LogData;

/**
 * Holds one Forms Director error for error logging.
 */
public class ErrorLogData implements LogData
{
	private static final long serialVersionUID = 1L;
	private Date date;
	private String errorCode;
	private String sessionId;
	private String formId;
	private String userAccount;
	private String requestUrl;

	public Date getDate()
	{
		return date;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	public String getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(String errorCode)
	{
		this.errorCode = errorCode;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public String getFormId()
	{
		return formId;
	}

	public void setFormId(String formId)
	{
		this.formId = formId;
	}

	public String getUserAccount()
	{
		return userAccount;
	}

	public void setUserAccount(String userAccount)
	{
		this.userAccount = userAccount;
	}

	public String getRequestUrl()
	{
		return requestUrl;
	}

	public void setRequestUrl(String requestUrl)
	{
		this.requestUrl = requestUrl;
	}
}
