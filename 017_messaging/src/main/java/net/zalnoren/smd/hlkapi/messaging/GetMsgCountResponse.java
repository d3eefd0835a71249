/*
 * Response to a message-count call: the common response fields plus the count, an int that stays 0
 * until setMsgCount is called.
 */
package net.zalnoren.smd.hlkapi.messaging;

import javax.xml.bind.annotation.XmlRootElement;

import net.zalnoren.smd.hlkapi.common.ResponseServiceImpl;

@XmlRootElement
public class GetMsgCountResponse extends ResponseServiceImpl {
	
	private static final long serialVersionUID = -6540678419617253892L;
	private int msgCount;
	
	public void setMsgCount(int msgCount) {
		this.msgCount = msgCount;
	}
	
	public int getMsgCount() {
		return msgCount;
	}

}
