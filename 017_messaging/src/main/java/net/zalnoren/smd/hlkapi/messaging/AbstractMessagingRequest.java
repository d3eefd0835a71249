/*
 * Base for unsigned messaging requests: it holds the EDI account and session id that subclasses
 * inherit, checks that both are set, and renders them as text. Subclasses extend validate and
 * getRequestAsString by calling these versions.
 */
package net.zalnoren.smd.hlkapi.messaging;

import net.zalnoren.AbstractRequest;
import net.zalnoren.BadRequestException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public abstract class AbstractMessagingRequest extends AbstractRequest{

	private static final long serialVersionUID = -4960715648608921936L;
	private String ediAccount;
	private String sessionId;
	
	public void validate() throws BadRequestException {
		// Validate.isTrue throws IllegalArgumentException on a null, empty or whitespace-only
		// value, and the catch rethrows its message as BadRequestException. ediAccount is checked
		// first, so when both are blank only its message is reported.
		try{
			Validate.isTrue(StringUtils.isNotBlank(getEdiAccount()), "ediAccount can not be null or empty");
			Validate.isTrue(StringUtils.isNotBlank(getSessionId()), "sessionId can not be null or empty");
		}catch(IllegalArgumentException iae){
			throw new BadRequestException(iae.getMessage());
		}
	}
	
	public void setEdiAccount(String ediAccount) {
		this.ediAccount = ediAccount;
	}

	public String getEdiAccount() {
		return ediAccount;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}
	
	/**
	 * Example: ediAccount "A1" and sessionId "S9" give "edi[A1],sessionId[S9]"; a null field
	 * prints as "null".
	 */
	public String getRequestAsString() {
		StringBuffer sb = new StringBuffer("edi[" + getEdiAccount() + "],");
		sb.append("sessionId[" + getSessionId() + "]");
		return sb.toString();	
	}
}
