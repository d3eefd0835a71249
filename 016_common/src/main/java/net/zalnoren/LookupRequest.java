package net.zalnoren;

/**
 * Looks up the value bound to a name for a user account.
 */
public class LookupRequest extends AbstractRequest {

	private static final long serialVersionUID = 1L;

	private String bindingName;
	private String userAccount;

	public String getBindingName() {
		return bindingName;
	}

	public void setBindingName(String bindingName) {
		this.bindingName = bindingName;
	}

	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public void validate() throws BadRequestException {
		if (bindingName == null || bindingName.trim().length() == 0)
			throw new BadRequestException("Invalid request: bindingName can not be null or empty");
		if (userAccount == null || userAccount.trim().length() == 0)
			throw new BadRequestException("Invalid request: userAccount can not be null or empty");
	}
}
