package nz.co.zalnoren.hlinkForms.transports;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.submission.transport.Transport;
import com.ixtero.forms.api.submission.transport.TransportConnection;
import com.ixtero.forms.api.submission.transport.TransportException;

/**
 * A dynamic {@link Transport} that can be used to send message at runtime,
 * by passing the target URL.
 * 
 * This is useful when the target URL is not predefined at configuration time. 
 * 
 *
 */
public interface DynamicTransport extends Transport, TransportConnection
{
	/**
	 * Sends an Forms content to the specifed target URL.
	 * 
	 * @param content	content to send
	 * @param targetUrl	destination URL
	 * @return	response
	 * @exception TransportException	if any exception happens when communicating with the remote receiver. 
	 */
	public Content send(Content content, String targetUrl) throws TransportException;
}
