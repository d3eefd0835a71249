/*
 * Response to a get-message call: the common response fields plus the fetched HmsMessage, exposed
 * through the httpMessage property.
 */
package net.zalnoren.smd.hlkapi.messaging;

import javax.xml.bind.annotation.XmlRootElement;

import net.zalnoren.smd.hlkapi.common.ResponseServiceImpl;

@XmlRootElement
public class GetMessageResponse extends ResponseServiceImpl{
	
	private static final long serialVersionUID = -8833214668992052071L;
	private HmsMessage httpMessage;
	
	public void setHttpMessage(HmsMessage httpMessage) {
		this.httpMessage = httpMessage;
	}

	public HmsMessage getHttpMessage() {
		return httpMessage;
	}
	

}
