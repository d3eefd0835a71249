package net.zalnoren.smd.hlkapi.registration;

import javax.xml.bind.annotation.XmlRootElement;

import net.zalnoren.smd.hlkapi.common.ResponseServiceImpl;

/**
 * Response object to is HPIO registered call.
 */
@XmlRootElement
public class IsHpioRegisteredResponse extends ResponseServiceImpl {

	/**
	 * Generated serialId
	 */
	private static final long serialVersionUID = 7086009266517892561L;

	/**
	 * If HPIO is registered
	 */
	private boolean registered;

	public void setRegistered(boolean registered) {
		this.registered = registered;
	}

	public boolean isRegistered() {
		return this.registered;
	}

	/**
	 * All attributes in response object as loggable string.
	 *
	 */
	@Override
	public String getResponseAsString() {
		StringBuffer sb = new StringBuffer(super.getResponseAsString());
		sb.append(",registered[" + this.isRegistered() + "]");
		return sb.toString();
	}
}
