/*
 * Request pairing a transport response with the name of the transformer to apply to it, bound as
 * an XML root element. The setters fill it, and validate turns a missing transport response or a
 * transformerName that fails isNotBlank into a BadRequestException. getRequestAsString gives a
 * text view of the fields that are set.
 */
package net.zalnoren.smd.hlkapi.transformation;

import javax.xml.bind.annotation.XmlRootElement;

import net.zalnoren.AbstractRequest;
import net.zalnoren.BadRequestException;
import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.smd.hlkapi.messaging.HmsTransportResponse;

import org.apache.commons.lang.Validate;

@XmlRootElement
public class TransformTRRequest extends AbstractRequest {

	private static final long serialVersionUID = -5978410676411914399L;

	private HmsTransportResponse hmsTransportResponse;
	private String transformerName;


	/**
	 * The transport response is checked first, so if both fields are missing only its message is
	 * reported. The original exception is kept as the cause.
	 */
	public void validate() throws BadRequestException {
		try {
			Validate.notNull(this.hmsTransportResponse, "hmsTransportResponse should not be null");
			Validate.isTrue(StringUtils.isNotBlank(this.transformerName), "transformerName should not be null or empty");
		} catch (IllegalArgumentException ex) {
			throw new BadRequestException(ex.getMessage(), ex);
		}
	}


	public HmsTransportResponse getHmsTransportResponse() {
		return hmsTransportResponse;
	}


	public void setHmsTransportResponse(HmsTransportResponse hmsTransportResponse) {
		this.hmsTransportResponse = hmsTransportResponse;
	}


	public String getTransformerName() {
		return transformerName;
	}


	public void setTransformerName(String transformerName) {
		this.transformerName = transformerName;
	}


	/**
	 * Fields that are unset are skipped and each entry ends in a space. For example, a name of "x"
	 * with no transport response yields "transformerName[x] ".
	 */
	public String getRequestAsString() {
		StringBuffer sb = new StringBuffer();

		if (StringUtils.isNotBlank(getTransformerName())) {
			sb.append("transformerName[" + getTransformerName() + "] ");
		}

		if (getHmsTransportResponse() != null) {
			sb.append("hmsTransportResponse[" + getHmsTransportResponse().toString() + "] ");
		}

		return sb.toString();
	}
}
