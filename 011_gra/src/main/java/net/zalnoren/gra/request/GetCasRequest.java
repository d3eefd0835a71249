/*
 * Request carrying two boolean filters, both false by default. It defines no rules of its own, so
 * validate accepts every instance.
 */
package net.zalnoren.gra.request;

import net.zalnoren.AbstractRequest;
import net.zalnoren.BadRequestException;

public class GetCasRequest extends AbstractRequest {

	private boolean connected;
	private boolean thirdParty;

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public boolean isThirdParty() {
		return thirdParty;
	}

	public void setThirdParty(boolean thirdParty) {
		this.thirdParty = thirdParty;
	}

	@Override
	public void validate() throws BadRequestException {
	}

}
