package net.zalnoren.hms.endpoint.ws;

public interface IHMSEndPointWS {

	/**
	 * Send end point request message.
	 * 
	 * @param ehr request
	 * @return endpoint response
	 * @throws InvalidMessageError
	 * @throws UnableToSendError
	 * @throws UnexpectedSoftwareError
	 */
	public IHMSEndpointResponseMessage send(IHMSEndpointRequestMessage ehr)
			throws InvalidMessageError, UnableToSendError,
			UnexpectedSoftwareError;
}
