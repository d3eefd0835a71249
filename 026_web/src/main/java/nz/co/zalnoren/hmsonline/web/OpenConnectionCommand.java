/*
 * Handles a request to open a connection. It checks for the ZalnorenUser element and authenticates
 * its account name, username and passphrase. It then destroys any earlier session named by the
 * request cookie and, when the limitOneSessionPerUser setting is true, the session recorded in the
 * user's profile. Next it creates a new session holding a delivery agent and the user profile.
 * Authentication, session and backend failures return an error response from
 * createSoapNSErrorResponse rather than throwing. On success the reply carries a JSESSIONID
 * cookie, the new session id and a message with response code 200.
 */
package nz.co.zalnoren.hmsonline.web;

import javax.servlet.http.Cookie;

import nz.co.zalnoren.hmsonline.config.OnlineProfile;
import nz.co.zalnoren.hmsonline.session.Session;
import nz.co.zalnoren.hmsonline.session.SessionManager;
import nz.co.zalnoren.hmsonline.session.UnableToDestroyException;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenMessage;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenUser;
import nz.co.zalnoren.hmsonline.web.bean.Response;
import nz.co.zalnoren.hmsonline.web.bean.Sender;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.InvalidConfigurationException;
import nz.co.aldazo.hms2.exception.InvalidPassphraseException;
import nz.co.aldazo.hms2.exception.ServerException;
import nz.co.aldazo.hms2.exception.UnknownUsernameException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handle resquest for opening connection, and sending  data for open connection
 * request.
 * 
 */
public class OpenConnectionCommand extends Command {

	private static final Log LOG = LogFactory
			.getLog(OpenConnectionCommand.class);

	public OpenConnectionCommand() {
	}

	@Override
	public ZalnorenOnlineMessage execute(ZalnorenOnlineMessage request) {
		// Validate request
		Parameters.checkNullPointer(request, ZalnorenOnlineMessage.class,
				"request");

		// Authenticate user
		UserProfile userProfile = null;

		// Reject requests without a ZalnorenUser
		ZalnorenUser userElem = request.getZalnorenUser();
		// This check must come before the three getters below, because each of them calls
		// getZalnorenUser() again and dereferences the result.
		if (userElem == null)
			return createSoapNSErrorResponse(false,
					"ZalnorenUser is absent.", null);

		// get user name, passwd from ZalnorenUser.
		String username = request.getZalnorenUser().getUserName();
		String ediAccountName = request.getZalnorenUser().getEDIAccountName();
		String passphrase = request.getZalnorenUser().getPassword();

		// Each of the three authentication failures is logged and mapped to its own message, with
		// false as the first argument to createSoapNSErrorResponse, whereas the later session and
		// backend failures pass true.
		try {
			userProfile = authenticate(ediAccountName, username, passphrase);
		} catch (UnknownUsernameException ex) {
			LOG
					.info("[OpenConnectionCommand] Failed to execute (Request URI: ; Reason: unknown username)");
			return createSoapNSErrorResponse(false,
					"authenticate user failed. reason: unknown username.", ex);
		} catch (InvalidPassphraseException ex) {
			LOG
					.info("[OpenConnectionCommand] Failed to execute (Request URI: ; Reason: incorrect passphrase)");
			return createSoapNSErrorResponse(false,
					"Authenticate user failed. reason: incorrect passphrase.",
					ex);
		} catch (InvalidConfigurationException ex) {
			LOG
					.info("[OpenConnectionCommand] Failed to execute (Request URI: ; Reason: user improperly configured)");
			return createSoapNSErrorResponse(false,
					"Authentication user failed. reason: user improperly configured.",
					ex);
		}

		// get session id from cookie
		String sessionId = request.getHttpParameters().getSessionId();
		// If the cookie's earlier session cannot be destroyed, the request fails instead of
		// opening a second session beside it; the log line is written only after a successful
		// destroy.
		if (sessionId != null) {
			try {
				CloseConnectionCommand.destroySession(sessionId);
			} catch (UnableToDestroyException ex) {
				return createSoapNSErrorResponse(true,
						"Your other session is busy. Please use only one session for one user.", null);
			}
			LOG.info("open connection command already has sessionId "
					+ sessionId);
		}

		String slimitOneSessionPerUser = OnlineProfile.getInstance()
				.getProfileSetting("limitOneSessionPerUser");
		// The limit defaults to off when the setting is absent, and Boolean.parseBoolean gives
		// true only for "true" in any letter case, so a value such as "yes" also leaves it off.
		boolean limitOneSessionPerUser = false;
		if (slimitOneSessionPerUser != null) {
			limitOneSessionPerUser = Boolean.parseBoolean(slimitOneSessionPerUser);
		}
		if (limitOneSessionPerUser) {
			// This value is written further down, only after a successful open under the same
			// flag, so it names the session from this user's previous login.
			String userSessionId = userProfile
					.getProfileSetting("onlineSessionId");
			if (userSessionId != null) {
				try {
					CloseConnectionCommand.destroySession(userSessionId);
				} catch (UnableToDestroyException ex) {
					return createSoapNSErrorResponse(true,
							"Your other session is busy. Please use only one session for one user.", null);
				}
			}
		}

		// open connection to HMS online Server
		Session session = null;
		// The session is created before the backend agent, so if opening the agent fails, the
		// session returned by createSession is not stored in the profile and no cookie is sent.
		try {
			session = openUserSession(request, userProfile);

		} catch (ServerException ex) {
			LOG.info("open connection command failed. probably HmsonlineConstants.HMSONLINE_SERVER_NAME  is too busy now. ",
					ex);
			return createSoapNSErrorResponse(true,
					"ZalnoRen Quantum is too busy now.", ex);

		} catch (ConfigurationException ex) {
			LOG.info("open connection command failed.", ex);
			return createSoapNSErrorResponse(true,
					"open connection command failed.", ex);
		} catch (DeliveryException ex) {
			LOG.info("open connection command failed.", ex);
			return createSoapNSErrorResponse(true,
					"open connection command failed.", ex);

		}
		// Recording the new id lets the next login with the limit on find and destroy this
		// session.
		if (limitOneSessionPerUser) {
			userProfile.setProfileSetting("onlineSessionId", session.getId());
		}
		Cookie cookie = new Cookie("JSESSIONID", session.getId());
		// A negative max age keeps the cookie only for the browser session rather than storing it
		// persistently.
		cookie.setMaxAge(-1); // session cookie
		cookie.setPath("/");
		// The Secure flag follows the incoming request, so a cookie issued over HTTPS is only sent
		// back over HTTPS.
		if (request.getHttpParameters().isSecure()) {
			cookie.setSecure(true);
		} else {
			cookie.setSecure(false);
		}

		ZalnorenOnlineMessage response = buildConnectionOpenedMessage(request);
		response.getHttpParameters().addCookie(cookie);
		// The session id is set on the response parameters as well as carried in the cookie.
		response.getHttpParameters().setSessionId(session.getId());

		return response;
	}

	/**
	 * Open a user session: creates a web session, opens the backend
	 * connection and stores the delivery agent and user profile in the
	 * session.
	 * 
	 * @param request
	 *            the open connection request.
	 * @param userProfile
	 *            the authenticated user's profile.
	 * @return session
	 * @exception ServerException
	 *                
	 */
	private Session openUserSession(ZalnorenOnlineMessage request,
			UserProfile userProfile) throws ServerException,
			ConfigurationException, DeliveryException {
		// Build a web session
		Session session = SessionManager.getInstance().createSession();

		// open backend connection
		DeliveryAgent agent = openBackendConnection(request, session,
				userProfile);

		/******************** put agent in session **********************/
		session.set(agent.getSessionKey(), agent);
		// The agent is stored under its own session key, and the profile under the fixed key
		// "userProfile".
		session.set("userProfile", userProfile);
		/****************************************************************/

		return session;
	}

	/**
	 * This method only delegates to createDeliveryAgent, passing the id of a session that must
	 * already exist, which is why openUserSession creates the session first.
	 */
	private DeliveryAgent openBackendConnection(ZalnorenOnlineMessage request,
			Session session, UserProfile userProfile)
			throws ConfigurationException, DeliveryException {

		// create agent and log in
		DeliveryAgent agent = createDeliveryAgent(request, userProfile,
				session.getId());
		return agent;
	}

	/**
	 * Build ZalnorenOnlineMessage to send back to the MSH, confirming that the connection has
	 * been opened. This message has a message ID as a token for the caller to
	 * correlate with their original request.
	 */
	private ZalnorenOnlineMessage buildConnectionOpenedMessage(
			ZalnorenOnlineMessage request) {		
		ZalnorenOnlineMessage response = new ZalnorenOnlineMessage();
		ZalnorenMessage messageElem = new ZalnorenMessage();
		response.setZalnorenMessage(messageElem);
		Sender sender = new Sender();
		sender.setEDIAccount("HMSONLINE");
		messageElem.setSender(sender);
		// The reply goes to the request sender's reply-to, so the request must carry a message
		// with a sender.
		messageElem.setRecipient(request.getZalnorenMessage().getSender().getReplyTo());
		// The ID is the prefix plus the current time in milliseconds, for example
		// connectionOpen12345.
		messageElem.setMessageID("connectionOpen"+System.currentTimeMillis());
		Response responseElement = new Response();
		// The Response echoes the request's own message ID, while the outer message keeps its
		// generated one.
		responseElement.setMessageID(request.getZalnorenMessage().getMessageID());
		responseElement.setResponseCode("200");
		messageElem.setResponse(responseElement);
		messageElem.setMessageBody("connection opened");
		return response;
	}

}
