/*
 * Carries a message and the name of the transformer to apply to it, bound as an XML root element.
 * Callers fill both fields through the setters, call validate to reject missing input as a
 * BadRequestException, and can use getRequestAsString to render the set fields as text.
 */
package net.zalnoren.smd.hlkapi.transformation;

import javax.xml.bind.annotation.XmlRootElement;

import net.zalnoren.AbstractRequest;
import net.zalnoren.BadRequestException;
import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.smd.hlkapi.messaging.HmsMessage;

import org.apache.commons.lang.Validate;

@XmlRootElement
public class TransformRequest extends AbstractRequest {

	private static final long serialVersionUID = 843962048778181519L;

	private HmsMessage hmsMessage;
	private String transformerName;


	/**
	 * Checks hmsMessage before transformerName, so when both are missing only the hmsMessage
	 * message is reported. The IllegalArgumentException from Validate is rewrapped, keeping its
	 * message and cause.
	 */
	public void validate() throws BadRequestException {
		try {
			Validate.notNull(this.hmsMessage, "hmsMessage should not be null");
			Validate.isTrue(StringUtils.isNotBlank(this.transformerName), "transformerName should not be null or empty");
		} catch (IllegalArgumentException ex) {
			throw new BadRequestException(ex.getMessage(), ex);
		}
	}


	public HmsMessage getHmsMessage() {
		return hmsMessage;
	}


	public void setHmsMessage(HmsMessage hmsMessage) {
		this.hmsMessage = hmsMessage;
	}


	public String getTransformerName() {
		return transformerName;
	}


	public void setTransformerName(String transformerName) {
		this.transformerName = transformerName;
	}


	/**
	 * Leaves out any field that is unset, and ends each entry with a space.
	 */
	public String getRequestAsString() {
		StringBuffer sb = new StringBuffer();

		if (StringUtils.isNotBlank(getTransformerName())) {
			sb.append("transformerName[" + getTransformerName() + "] ");
		}

		if (getHmsMessage() != null) {
			sb.append("hmsMessage[" + getHmsMessage().toString() + "] ");
		}

		return sb.toString();
	}
}
