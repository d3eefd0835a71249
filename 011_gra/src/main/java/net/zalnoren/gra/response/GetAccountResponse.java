package net.zalnoren.gra.response;

import net.zalnoren.ResponseImpl;

/**
 * The user account a certificate is registered to.
 */
public class GetAccountResponse extends ResponseImpl {

	private String userAccount;

	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}
}
