package nz.co.zalnoren.hlinkForms.transports;

import java.io.IOException;

import nz.co.aldazo.hms2.httpclient.HttpConnectionClient;

/**
 * An HTTP exchange through a connection client (null when none was made yet) failed.
 */
public class HttpClientConnectionException extends IOException
{
	public HttpClientConnectionException(String message, Throwable cause, HttpConnectionClient connectionClient)
	{
		super(message, cause);
	}
}
