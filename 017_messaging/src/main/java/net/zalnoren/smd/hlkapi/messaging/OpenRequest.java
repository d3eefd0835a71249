/*
 * Signed open request: it builds the bytes to sign from the account, session and signer, and shows
 * those three fields in its text form.
 */
package net.zalnoren.smd.hlkapi.messaging;

import javax.xml.bind.annotation.XmlRootElement;

import net.zalnoren.BadRequestException;
import net.zalnoren.common.lang.StringUtils;

import org.apache.commons.lang.Validate;

@XmlRootElement
public class OpenRequest extends AbstractMessagingSignedRequest{
	
	private static final long serialVersionUID = -6982859941850461554L;
	
	public void validate() throws BadRequestException {
		super.validate();
	}
	
	/**
	 * Each field must be non-blank, or Validate.isTrue throws IllegalArgumentException. The three
	 * fields are joined with no separator and encoded as UTF-8, so "A1", "S9" and "U7" give the
	 * bytes of "A1S9U7".
	 */
	public byte[] createSigningData() throws Exception{
	       
		Validate.isTrue(!StringUtils.isBlank(getEdiAccount()), "ediAccount can not be null or empty");
		Validate.isTrue(!StringUtils.isBlank(getSessionId()), "sessionId can not be null or empty");
		Validate.isTrue(!StringUtils.isBlank(getSignerAccount()), "signerAccount can not be null or empty");
		
		StringBuffer buffer = new StringBuffer(getEdiAccount());
		buffer.append(getSessionId());
		buffer.append(getSignerAccount());
         
		return buffer.toString().getBytes("UTF-8");
	}
	
	/**
	 * Example output for A1, S9 and U7: edi[A1],sessionId[S9]signer[U7].
	 */
	public String getRequestAsString() {
		StringBuffer sb = new StringBuffer("edi[" + getEdiAccount() + "],");
		sb.append("sessionId[" + getSessionId() + "]");
		sb.append("signer[" + getSignerAccount() + "]");
		return sb.toString();	
	}
	
}
