/*
 * Response that carries a transport response, bound as an XML root element on the shared response
 * base class.
 */
package net.zalnoren.smd.hlkapi.transformation;

import javax.xml.bind.annotation.XmlRootElement;

import net.zalnoren.smd.hlkapi.common.ResponseServiceImpl;
import net.zalnoren.smd.hlkapi.messaging.HmsTransportResponse;

@XmlRootElement
public class TransformTRResponse extends ResponseServiceImpl {

	private static final long serialVersionUID = 4535654186072735001L;

	private HmsTransportResponse hmsTransportResponse;


	public HmsTransportResponse getHmsTransportResponse() {
		return hmsTransportResponse;
	}


	public void setHmsTransportResponse(HmsTransportResponse hmsTransportResponse) {
		this.hmsTransportResponse = hmsTransportResponse;
	}


	@Override
	public String getResponseAsString() {
		// Base class text comes first. The transport response entry is added only when it is
		// non-null, so with a null value the result equals the base text.
		StringBuffer sb = new StringBuffer(super.getResponseAsString());

		if (getHmsTransportResponse() != null) {
			sb.append("hmsTransportResponse[" + getHmsTransportResponse().toString() + "] ");
		}

		return sb.toString();
	}
}
