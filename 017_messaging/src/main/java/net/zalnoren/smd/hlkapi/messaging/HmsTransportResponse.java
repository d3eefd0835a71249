/*
 * HmsMessage subtype for a transport response, adding a result text, a StatusCode and digest
 * bytes.
 */
package net.zalnoren.smd.hlkapi.messaging;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class HmsTransportResponse extends HmsMessage {
	
	public HmsTransportResponse() {
		super();
	}
	private String resultMessage;
	private StatusCode statusCode;
	/**
	 * The setter stores the caller's array and the getter returns that same array, so a change
	 * made by either side shows through to the other.
	 */
	private byte[] digestValue;
	
	public void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}
	public String getResultMessage() {
		return resultMessage;
	}
	public void setStatusCode(StatusCode statusCode) {
		this.statusCode = statusCode;
	}
	public StatusCode getStatusCode() {
		return statusCode;
	}
	public void setDigestValue(byte[] digestValue) {
		this.digestValue = digestValue;
	}
	public byte[] getDigestValue() {
		return digestValue;
	}
}
