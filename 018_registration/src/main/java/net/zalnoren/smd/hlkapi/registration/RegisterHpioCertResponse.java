package net.zalnoren.smd.hlkapi.registration;

import javax.xml.bind.annotation.XmlRootElement;

import net.zalnoren.smd.hlkapi.common.ResponseServiceImpl;

/**
 * Response object to register HPIO cert call.
 */
@XmlRootElement
public class RegisterHpioCertResponse extends ResponseServiceImpl {

	/**
	 * Generated serialId
	 */
	private static final long serialVersionUID = -3112618731160330158L;

	/**
	 * HPIO
	 */
	private String hpio;

	public void setHpio(String hpio) {
		this.hpio = hpio;
	}

	public String getHpio() {
		return this.hpio;
	}

	/**
	 * All attributes in response object as loggable string.
	 *
	 */
	@Override
	public String getResponseAsString() {
		StringBuffer sb = new StringBuffer(super.getResponseAsString());
		sb.append(",hpio[" + this.getHpio() + "]");
		return sb.toString();
	}

}
