package net.zalnoren.hms.endpoint.ws;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.connection.global.ConnectionClient;
import nz.co.aldazo.hms2.messaging.DefaultMessageStore;
import nz.co.aldazo.hms2.processor.MessageProcessor;

public interface IHMSEndpointMessageHandler {

	IHMSEndpointMessageConverter getIHMSEndpointMessageConverter();

	MessageProcessor getMessageProcessor();

	/**
	 * Handle endpoint request message.
	 * 
	 * @param profile user profile
	 * @param request request message
	 * @throws UnexpectedSoftwareError
	 * @throws UnableToSendError
	 * @throws InvalidMessageError
	 */
	void handleRequestMessage(UserProfile profile, IHMSEndpointRequestMessage request)
			throws UnexpectedSoftwareError, UnableToSendError, InvalidMessageError;

	/**
	 * Handle endpoint response message.
	 * 
	 * @param profile user profile
	 * @param response response message
	 * @throws UnexpectedSoftwareError
	 * @throws UnableToSendError
	 * @throws InvalidMessageError
	 */
	void handleResponseMessage(UserProfile profile, IHMSEndpointResponseMessage response)
			throws UnexpectedSoftwareError, UnableToSendError, InvalidMessageError;

	void setDebugEnabled(boolean isDebug);

	void setDebugLogBuffer(StringBuffer buf);

	void setDefaultMessageStore(DefaultMessageStore defaultMessageStore);

	void setIHMSEndpointMessageConverter(IHMSEndpointMessageConverter endpointMessageConverter);

	void setConnectionClient(ConnectionClient connectionClient);

}
