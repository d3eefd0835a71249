package nz.co.zalnoren.hmsonline.web;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;

import nz.co.zalnoren.hmsonline.misc.NameValuePair;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handle input to / output from the OnlineMessageService.
 */
public class OnlineMessageServiceHandler {

	private static final Log LOG = LogFactory
			.getLog(OnlineMessageServiceHandler.class);

	private HttpServletRequest httpReq;
	private HttpServletResponse httpResp;

	public OnlineMessageServiceHandler(HttpServletRequest httpReq,
			HttpServletResponse httpResp) {
		super();
		this.httpReq = httpReq;
		this.httpResp = httpResp;
	}

	public void handle(SOAPEnvelope req, SOAPEnvelope resp, int style)
			throws SOAPException {
		handleOnlineMessageService(req, resp, style);
	}

	private void handleOnlineMessageService(SOAPEnvelope req,
			SOAPEnvelope resp, int style) throws SOAPException {
		ZalnorenOnlineMessage request = new ZalnorenOnlineMessage();
		try {
			// Convert SOAP to online message
			request.fromSoapEnvelope(req);

			// Load up any HTTP data (like cookies).
			String sessionId = httpReq.getRequestedSessionId();
			request.getHttpParameters().setSessionId(sessionId);

			// determine is request is secure
			request.getHttpParameters().setSecure(httpReq.isSecure());

			// Invoke service, result will contain any HTTP data the response
			// wants to return.
			ZalnorenOnlineMessage response = OnlineMessageService
					.invoke2(request);

			// Put cookies in response. Note: don't use SOAP headers, which are
			// not
			// accessed the same way.
			ArrayList cookies = response.getHttpParameters().getCookies();
			if (cookies != null) {
				Iterator iter = cookies.iterator();
				while (iter.hasNext()) {
					httpResp.addCookie((Cookie) iter.next());
				}
			}

			// Put other http response headers from result to HTTP response
			ArrayList headers = response.getHttpParameters().getHeaders();
			if (headers != null) {
				Iterator iter = headers.iterator();
				while (iter.hasNext()) {
					NameValuePair pair = (NameValuePair) iter.next();
					httpResp.addHeader(pair.getName(), (String) pair.getValue());
				}
			}

			// convert result to soap and stuff in response, ala Hms6 style
			response.toSoapEnvelope(resp, style);

		} catch (SOAPException ex) {
			String message = "Invalid SOAP message somehow";
			LOG.debug(message, ex);
			SOAPFaultFactory.createSOAPFault(resp,
					1, message, ex);
		} catch (RemoteException ex) {
			String message = "Remote Exception from OnlineMessageService";
			LOG.error(message, ex);
			SOAPFaultFactory.createSOAPFault(resp,
					5, message, ex);
		} catch (Exception ex) {
			String message = "Exception from OnlineMessageService.";
			LOG.error(message, ex);
			SOAPFaultFactory.createSOAPFault(resp,
					5, message, ex);
		}
	}

}
