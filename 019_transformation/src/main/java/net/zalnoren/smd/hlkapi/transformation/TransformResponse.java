/*
 * Response that carries a resulting message, bound as an XML root element and built on the shared
 * response base class.
 */
package net.zalnoren.smd.hlkapi.transformation;

import javax.xml.bind.annotation.XmlRootElement;

import net.zalnoren.smd.hlkapi.common.ResponseServiceImpl;
import net.zalnoren.smd.hlkapi.messaging.HmsMessage;

@XmlRootElement
public class TransformResponse extends ResponseServiceImpl {

	private static final long serialVersionUID = -9185599891772903047L;

	private HmsMessage hmsMessage;


	public HmsMessage getHmsMessage() {
		return hmsMessage;
	}


	public void setHmsMessage(HmsMessage hmsMessage) {
		this.hmsMessage = hmsMessage;
	}


	@Override
	public String getResponseAsString() {
		// Starts from the base class's text and appends the message entry only when one is set,
		// with a trailing space.
		StringBuffer sb = new StringBuffer(super.getResponseAsString());

		if (getHmsMessage() != null) {
			sb.append("hmsMessage[" + getHmsMessage().toString() + "] ");
		}

		return sb.toString();
	}
}
