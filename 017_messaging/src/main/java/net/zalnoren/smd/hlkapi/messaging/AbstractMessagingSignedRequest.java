/*
 * Base for signed messaging requests: it adds an EDI account and session id to what SignedRequest
 * holds, with the same checks and text form as the unsigned base.
 */
package net.zalnoren.smd.hlkapi.messaging;

import net.zalnoren.BadRequestException;
import net.zalnoren.SignedRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public abstract class AbstractMessagingSignedRequest extends SignedRequest{
	
	private static final long serialVersionUID = -8849719657338647079L;
	private String ediAccount;
	private String sessionId;
	
	/**
	 * The parent's checks run first. Then a null, empty or whitespace-only ediAccount or sessionId
	 * makes Validate.isTrue throw IllegalArgumentException with the given message.
	 */
	public void validate() throws BadRequestException {
		super.validate();
		Validate.isTrue(StringUtils.isNotBlank(getEdiAccount()), "ediAccount can not be null or empty");
		Validate.isTrue(StringUtils.isNotBlank(getSessionId()), "sessionId can not be null or empty");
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

	public String getRequestAsString() {
		StringBuffer sb = new StringBuffer("edi[" + getEdiAccount() + "],");
		sb.append("sessionId[" + getSessionId() + "]");
		return sb.toString();	
	}

}
