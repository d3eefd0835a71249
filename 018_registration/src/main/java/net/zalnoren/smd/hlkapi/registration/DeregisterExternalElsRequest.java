package net.zalnoren.smd.hlkapi.registration;

import javax.xml.bind.annotation.XmlRootElement;

import net.zalnoren.AbstractRequest;
import net.zalnoren.BadRequestException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Request objects for the deregister external Els call.
 */
@XmlRootElement
public class DeregisterExternalElsRequest extends AbstractRequest {

	/**
	 * Generated serialId
	 */
	private static final long serialVersionUID = 8513999742196789743L;

	/**
	 * HPIO
	 */
	private String hpio;

	public void validate() throws BadRequestException {
		Validate.isTrue(StringUtils.isNotBlank(this.getHpio()), "hpio can not be null or empty");
	}

	public void setHpio(String hpio) {
		this.hpio = hpio;
	}

	public String getHpio() {
		return this.hpio;
	}

	/**
	 * All attributes in request object as loggable string.
	 */
	public String getRequestAsString() {
		StringBuffer sb = new StringBuffer("hpio[" + this.getHpio() + "]");
		return sb.toString();
	}

}
