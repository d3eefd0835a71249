/*
 * Request that carries an HmsTransportResponse together with the session fields.
 */
package net.zalnoren.smd.hlkapi.messaging;

import javax.xml.bind.annotation.XmlRootElement;

import net.zalnoren.BadRequestException;

import org.apache.commons.lang.Validate;

@XmlRootElement
public class SendTransportResponseRequest extends AbstractMessagingRequest{

	private static final long serialVersionUID = -3753470268187081460L;
	private HmsTransportResponse response;
	
	/**
	 * A null response fails here before the parent checks the account and the session.
	 */
	public void validate() throws BadRequestException {
		Validate.notNull( response, "response can not be null");
		super.validate();
	}
	public HmsTransportResponse getResponse() {
		return response;
	}
	public void setResponse(HmsTransportResponse response) {
		this.response = response;
	}
}
