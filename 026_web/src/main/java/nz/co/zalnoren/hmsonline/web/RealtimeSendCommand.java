package nz.co.zalnoren.hmsonline.web;

import nz.co.zalnoren.hmsonline.session.Session;
import nz.co.zalnoren.hmsonline.session.SessionManager;
import nz.co.aldazo.hms2.UserProfile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sending messages in real time as opposed to bulk.
 * 
 */
class RealtimeSendCommand extends MessagingCommand {
	/**
	 * Logger
	 */
	private static final Log LOG = LogFactory.getLog(RealtimeSendCommand.class);

	public RealtimeSendCommand() {
		super();
	}

	@Override
	protected ZalnorenOnlineMessage doByAgent(ZalnorenOnlineMessage request,
			UserProfile userProfile, String sessionId) {
		DeliveryAgent agent = null;
		try {
			agent = findAgent(sessionId, request, userProfile);
		} catch (ConfigurationException ex) {
			return createSoapNSErrorResponse(
					true,
					"failed to find the prototol to send the message.",
					ex);
		} catch (DeliveryException ex) {
			return createSoapNSErrorResponse(
					true,
					"Connection error occurred when sending request.",
					ex);
		}

		if (agent == null) {
			return createSoapNSErrorResponse(false,
					"No session id was supplied with the request.", null);
		}

		ZalnorenOnlineMessage response = sendByAgent(agent, request,
				userProfile);

		return response;

	}

	/**
	 * Send the request via agent.
	 * 
	 * @param agent
	 *            the delivery agent to send with.
	 * @param request
	 *            the request to be sent.
	 * @param userProfile
	 *            the user's profile.
	 * @return the response, or an error response if sending failed.
	 */
	private ZalnorenOnlineMessage sendByAgent(DeliveryAgent agent,
			ZalnorenOnlineMessage request, UserProfile userProfile) {
		// send request
		try {

			ZalnorenOnlineMessage response = agent.send(request, userProfile);

			return response;
		} catch (RequestProcessingException ex) {
			LOG.error(ex);
			return createSoapNSErrorResponse(
					false,
					"Error occurrred when processing request, most likely invalid HL7 message.",
					ex);
		} catch (DeliveryException ex) {
			LOG.error(ex);
			return createSoapNSErrorResponse(true,
					"Error occurrred when sending request to HealthPac.", ex);
		} catch (ResponseProcessingException ex) {
			LOG.error(ex);
			return createSoapNSErrorResponse(true,
					"Error occurrred when processing server response.", ex);
		}
	}

	/**
	 * Find the delivery agent in session, creating it and putting it in
	 * session when absent.
	 * 
	 * @param sessionId
	 *            id of session which the delivery agent is set into.
	 * @param request
	 *            the request to be sent.
	 * @param userProfile
	 *            the user's profile.
	 * @return the delivery agent, or null if there is no sessionId.
	 */
	private DeliveryAgent findAgent(String sessionId,
			ZalnorenOnlineMessage request, UserProfile userProfile)
			throws ConfigurationException, DeliveryException {

		DeliveryAgent agent = null;

		// get delivery agent based on sessionkey
		String sessionKey = findAgentType(request);

		// get session by sessionId from client cookie.
		if (sessionId != null) {
			Session session = SessionManager.getInstance()
					.getSession(sessionId);

			if (session != null) {
				// get agent from session
				agent = (DeliveryAgent) session.get(sessionKey);
			} else {
				LOG.error("session is null with sessionId: " + sessionId);
			}

			if (agent == null) {
				agent = createDeliveryAgent(request, userProfile, sessionId);
				LOG.debug(agent.getClass().getName()
						+ " object does not exist in session: " + sessionId);

				/******************** put agent in session **********************/
				if (session != null) {
					session.set(sessionKey, agent);
				}
				/****************************************************************/
			}

		}

		return agent;
	}
}
