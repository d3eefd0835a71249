/*
 * Remove-message request: it adds the index of the message to remove to the session fields, checks
 * that index, and appends it to the text form.
 */
package net.zalnoren.smd.hlkapi.messaging;

import javax.xml.bind.annotation.XmlRootElement;

import net.zalnoren.BadRequestException;

import org.apache.commons.lang.Validate;

@XmlRootElement
public class RemoveMessageRequest extends AbstractMessagingRequest{
	
	private static final long serialVersionUID = 6865657644398218076L;
	private int msgIndex;
	
	public void setMsgIndex(int msgIndex) {
		this.msgIndex = msgIndex;
	}
	
	public int getMsgIndex() {
		return msgIndex;
	}
	
	/**
	 * The index check runs first, so a negative index fails before the parent checks the account
	 * or the session.
	 */
	public void validate() throws BadRequestException {
		Validate.isTrue( msgIndex >=0, "msgIndex must be >= 0");
		super.validate();
	}
	
	/**
	 * Example: index 3 gives "edi[A1],sessionId[S9],messageIndex[3]".
	 */
	public String getRequestAsString() {
		StringBuffer sb = new StringBuffer(super.getRequestAsString());	
		sb.append(",messageIndex[" + getMsgIndex() + "]");
		return sb.toString();	
	}

}
