/*
 * Send request that wraps the HmsMessage to send together with the session fields.
 */
package net.zalnoren.smd.hlkapi.messaging;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import net.zalnoren.BadRequestException;

import org.apache.commons.lang.Validate;

/**
 * XmlSeeAlso registers HmsTransportResponse with JAXB, so the message field can hold that subtype
 * when it is bound.
 */
@XmlRootElement
@XmlSeeAlso({HmsMessage.class, HmsTransportResponse.class})
public class SendMessageRequest extends AbstractMessagingRequest{
	

	private static final long serialVersionUID = 9039471218958738986L;
	private HmsMessage message;
	
	// A null message fails here before the parent's checks run.
	public void validate() throws BadRequestException {
		Validate.notNull( message, "message can not be null");
		super.validate();
	}
	
	public void setMessage(HmsMessage message) {
		this.message = message;
	}
	public HmsMessage getMessage() {
		return message;
	}

}
