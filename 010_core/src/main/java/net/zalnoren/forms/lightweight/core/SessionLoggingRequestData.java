/*
 * Wraps a SessionLoggingRequest so it can be passed on as log data.
 */
package net.zalnoren.forms.lightweight.core;

import net.zalnoren.common.queue.LogData;

public class SessionLoggingRequestData implements LogData
{
	private static final long serialVersionUID = -8019757087549854135L;
	private SessionLoggingRequest sessionLoggingRequest;
	
	public SessionLoggingRequestData()
	{
		super();
	}
	
	public SessionLoggingRequest getSessionLoggingRequest()
	{
		return sessionLoggingRequest;
	}

	public void setSessionLoggingRequest(SessionLoggingRequest sessionLoggingRequest)
	{
		this.sessionLoggingRequest = sessionLoggingRequest;
	}

	public String toString()
	{
		// Prints only the wrapped request's session data. The request must be set first, because a
		// null request makes this throw NullPointerException.
		return "SessionLoggingRequestData [" +  sessionLoggingRequest.getSessionLogData() + "]";
	}
}
