package net.zalnoren.smd.hlkapi.registration;

import javax.xml.bind.annotation.XmlRootElement;

import net.zalnoren.AbstractRequest;
import net.zalnoren.BadRequestException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Request objects for the is HPIO cert registered call.
 */
@XmlRootElement
public class IsHpioCertRegisteredRequest extends AbstractRequest {

	/**
	 * Generated serialId
	 */
	private static final long serialVersionUID = -5417317061266236367L;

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
		Validate.isTrue(StringUtils.isNotBlank(this.getEdiAccount()), "ediAccount can not be null or empty");
	}

	/**
	 * All attributes in request object as loggable string.
	 */
	public String getRequestAsString() {
		StringBuffer sb = new StringBuffer("edi[" + this.getEdiAccount() + "]");
		return sb.toString();
	}
}
