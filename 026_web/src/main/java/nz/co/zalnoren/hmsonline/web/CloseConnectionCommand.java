/*
 * Handles a close-connection request: when the request carries a session id, the matching server
 * session is expired through the shared SessionManager and an expired JSESSIONID cookie is queued
 * on the reply. A "Connection: close" header is queued in every case that doesn't fail. execute
 * builds the reply first with createResponse, which addresses it to the sender's reply-to address
 * and echoes the request's message id with code 200. If expiring the session throws
 * UnableToDestroyException, execute returns a SOAP error response instead, and neither the cookie
 * nor the header is added.
 */
package nz.co.zalnoren.hmsonline.web;

import javax.servlet.http.Cookie;

import nz.co.zalnoren.hmsonline.session.Session;
import nz.co.zalnoren.hmsonline.session.SessionManager;
import nz.co.zalnoren.hmsonline.session.UnableToDestroyException;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenMessage;
import nz.co.zalnoren.hmsonline.web.bean.Response;
import nz.co.zalnoren.hmsonline.web.bean.Sender;
import nz.co.aldazo.hms2.Parameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CloseConnectionCommand extends Command {
	private static final Log LOG = LogFactory.getLog(CloseConnectionCommand.class);

	@Override
	public ZalnorenOnlineMessage execute(ZalnorenOnlineMessage request) {
		// The request is checked here, before createResponse dereferences its message and sender.
		Parameters.checkNullPointer(request, ZalnorenOnlineMessage.class, "request");
		ZalnorenOnlineMessage response = createResponse(request);

		//destroy the session on server and session expiry cookie
		String sessionId = request.getHttpParameters().getSessionId();
		// With no requested session id, nothing is expired and no cookie is sent; only the
		// Connection header is added.
		if (sessionId != null) {
			//destroy session on server
			try {
				destroySession(sessionId);
			} catch (UnableToDestroyException ex) {
				return createSoapNSErrorResponse(true, "Your can not close the connection while it's still processing your request.", null);
			}
			//add a invalid session cookie.
			Cookie cookie = new Cookie("JSESSIONID", sessionId);
			// A max age of 0 with path "/" tells the browser to delete its JSESSIONID cookie for
			// the whole site, in step with the server-side expiry above.
			cookie.setMaxAge(0);
			cookie.setPath("/");
			cookie.setSecure(false);
			response.getHttpParameters().addCookie(cookie);
		}

		//push "connection : close" http header to client
		response.getHttpParameters().addHeader("Connection", "close");
		return response;
	}

	/**
	 * An unknown id (null session) is ignored without error. A found session's expire() may throw
	 * UnableToDestroyException, which execute turns into an error reply.
	 */
	static void destroySession(String sessionId) throws UnableToDestroyException {
		SessionManager sessionManager = SessionManager.getInstance();
		Session session = sessionManager.getSession(sessionId);
		if (session != null) {
			session.expire();
		}
	}

	private ZalnorenOnlineMessage createResponse(ZalnorenOnlineMessage request) {
		ZalnorenOnlineMessage response = new ZalnorenOnlineMessage();
		ZalnorenMessage messageElem = new ZalnorenMessage();
		response.setZalnorenMessage(messageElem);

		Sender sender = new Sender();
		sender.setEDIAccount("HMSONLINE");
		messageElem.setSender(sender);

		//set message recipient
		messageElem.setRecipient(request.getZalnorenMessage().getSender().getReplyTo());

		Response responseElement = new Response();
		// The reply carries the request's own message id so the client can pair the two.
		responseElement.setMessageID(request.getZalnorenMessage().getMessageID());
		responseElement.setResponseCode("200");
		messageElem.setResponse(responseElement);

		messageElem.setMessageBody("Connection Closed");
		return response;
	}
}
