/*
 * Request object, bound to XML through JAXB, that carries an HPIO and an ELS URL for the register
 * external ELS call. The caller fills both fields through the setters, then calls validate before
 * use, and getRequestAsString gives a line for logging.
 */
package net.zalnoren.smd.hlkapi.registration;

import javax.xml.bind.annotation.XmlRootElement;

import net.zalnoren.AbstractRequest;
import net.zalnoren.BadRequestException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Request objects for the register external Els call.
 */
@XmlRootElement
public class RegisterExternalElsRequest extends AbstractRequest {

	/**
	 * Generated serialId
	 */
	private static final long serialVersionUID = -7255958266390976638L;

	/**
	 * HPIO
	 */
	private String hpio;

	/**
	 * URL
	 */
	private String elsUrl;

	/**
	 * isNotBlank rejects null, empty and whitespace-only values. The first failing check throws
	 * IllegalArgumentException with its message, so elsUrl is not checked when hpio fails.
	 */
	public void validate() throws BadRequestException {
		Validate.isTrue(StringUtils.isNotBlank(this.getHpio()), "hpio can not be null or empty");
		Validate.isTrue(StringUtils.isNotBlank(this.getElsUrl()), "elsUrl can not be null or empty");
	}

	public void setHpio(String hpio) {
		this.hpio = hpio;
	}

	public String getHpio() {
		return this.hpio;
	}

	public void setElsUrl(String elsUrl) {
		this.elsUrl = elsUrl;
	}

	public String getElsUrl() {
		return this.elsUrl;
	}

	/**
	 * All attributes in request object as loggable string.
	 *
	 */
	public String getRequestAsString() {
		// A null field prints as the text null, for example hpio[123],elsUrl[null].
		StringBuffer sb = new StringBuffer("hpio[" + this.getHpio() + "],");
		sb.append("elsUrl[" + this.getElsUrl() + "]");
		return sb.toString();
	}

}
