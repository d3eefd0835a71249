/*
 * Holds the single EDI account string that a JAXB-bound request to deregister an HPIO cert
 * carries. validate() checks that account, and getRequestAsString() renders it for logging.
 */
package net.zalnoren.smd.hlkapi.registration;

import javax.xml.bind.annotation.XmlRootElement;

import net.zalnoren.AbstractRequest;
import net.zalnoren.BadRequestException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Request objects for the deregister HPIO cert call.
 */
@XmlRootElement
public class DeregisterHpioCertRequest extends AbstractRequest {

	/**
	 * Generated serialId
	 */
	private static final long serialVersionUID = 2346782001943739561L;

	/**
	 * EDI
	 */
	private String ediAccount;

	public void setEdiAccount(String ediAccount) {
		this.ediAccount = ediAccount;
	}

	public String getEdiAccount() {
		return this.ediAccount;
	}

	public void validate() throws BadRequestException {
		// StringUtils.isNotBlank is false for null, empty or whitespace-only values, and
		// Validate.isTrue then throws IllegalArgumentException with this message.
		Validate.isTrue(StringUtils.isNotBlank(this.getEdiAccount()), "ediAccount can not be null or empty");
	}

	/**
	 * All attributes in request object as loggable string.
	 */
	public String getRequestAsString() {
		// A null account is still rendered, as "edi[null]", through string concatenation.
		StringBuffer sb = new StringBuffer("edi[" + this.getEdiAccount() + "]");
		return sb.toString();
	}

}
