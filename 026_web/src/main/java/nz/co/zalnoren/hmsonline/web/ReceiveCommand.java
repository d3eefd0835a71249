package nz.co.zalnoren.hmsonline.web;

import nz.co.zalnoren.hmsonline.session.Session;
import nz.co.zalnoren.hmsonline.session.SessionManager;
import nz.co.zalnoren.hmsonline.web.jms.Hms6Agent;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.OperationTimedOutException;
import nz.co.aldazo.hms2.exception.ProcessingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Receiving messages, or the count of waiting messages, from HMS.
 * 
 */
class ReceiveCommand extends MessagingCommand {

	/**
	 * Logger
	 */
	private static final Log LOG = LogFactory.getLog(ReceiveCommand.class);

	public ReceiveCommand() {
		super();
	}

	@Override
	protected ZalnorenOnlineMessage doByAgent(ZalnorenOnlineMessage request,
			UserProfile userProfile, String sessionId) {
		request.getZalnorenMessage().getRecipient();
		ZalnorenOnlineMessage response = null;
		return receiveFromHMS(request, userProfile, sessionId);
	}

	/**
	 * Receive message, or the message count, from hms using the Hms6Agent
	 * in session, or a temporary one when the session has none.
	 * 
	 * @param request
	 *            the receive request.
	 * @param userProfile
	 *            the user's profile.
	 * @param sessionId
	 *            id of session which the agent is set into.
	 * @return the response, or an error response if receiving failed.
	 */
	private ZalnorenOnlineMessage receiveFromHMS(ZalnorenOnlineMessage request,
			UserProfile userProfile, String sessionId) {
		try {

			Hms6Agent agent = null;
			boolean agentFromSession = true;
			// check if agent is in session or not
			if (sessionId != null) {
				Session session = SessionManager.getInstance().getSession(sessionId);
				if (session != null) {

					/******************** get hms6Agent from session. ****************************/
					agent = (Hms6Agent) (session.get("hms6Agent"));
					/********************* get hms6Agent from session. ************************/
				}
			}
			if (agent == null) {
				agent = new Hms6Agent();
				agentFromSession = false;
				LOG.error("Hms6Agent object does not exist in session: " + sessionId);
			}
			String command = request.getZalnorenCommand().getCommand().toLowerCase();

			ZalnorenOnlineMessage response = null;
			if (command.equals("getmessagecount"))
				response = agent.getMessageCount(request, userProfile);
			else {
				response = agent.receive(request, userProfile);
			}

			// a temporary agent is not kept
			if (!agentFromSession) {
				agent.destroy(userProfile);
			}
			return response;
		} catch (ProcessingException ex) {
			LOG.debug(ex);
			return createSoapNSErrorResponse(
			false, "Processing error occurred.", ex);
		} catch (OperationTimedOutException ex) {
			LOG.debug(ex);
			return createSoapNSErrorResponse(
			false, "Message could not be received within the time-out period.", ex);
		} catch (DeliveryException ex) {
			LOG.error(ex);
			return createSoapNSErrorResponse(
					true, "Error when sending request to ZalnoRen Messaging Server.", ex);
		} 
	}

}
