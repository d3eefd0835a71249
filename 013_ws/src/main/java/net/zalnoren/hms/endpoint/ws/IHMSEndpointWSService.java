package net.zalnoren.hms.endpoint.ws;

import java.net.URL;

import nz.co.aldazo.hms2.UserProfile;

public interface IHMSEndpointWSService {

	/**
	 * Send HMSEndpoint Request message
	 * 
	 * @param requestMessage request message
	 * @param destination destination URL
	 * @throws UnableToSendError
	 * @throws UnexpectedSoftwareError
	 * @throws InvalidMessageError
	 */
	public void send(final IHMSEndpointRequestMessage requestMessage, URL destination)
			throws UnableToSendError, UnexpectedSoftwareError, InvalidMessageError;

	public void setIHMSEndpointMessageHandler(IHMSEndpointMessageHandler iHMSEndpointMessageHandler);

	/**
	 * @param account
	 */
	public void setUserProfile(UserProfile account);

}
