/*
 * User-info request holding one account name, converted through DotNetNaming when set; validate
 * rejects a null or blank account.
 */
package net.zalnoren.gra.request;

import net.zalnoren.AbstractRequest;
import net.zalnoren.BadRequestException;
import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.common.utils.DotNetNaming;

import org.apache.commons.lang.Validate;

public class GetUserInfoRequest extends AbstractRequest {
	
	private String userAccount;
	
	public String getUserAccount() {
		return userAccount;
	}
	
	public void setUserAccount(String userAccount){
		this.userAccount = userAccount;
		// Null skips the conversion, so validate then reports the missing account.
		if(this.userAccount != null){
		this.userAccount = DotNetNaming.fromDotNetName(this.userAccount);
		}
	}

	@Override
	public void validate() throws BadRequestException {
		
		try {
			Validate.isTrue(!StringUtils.isBlank(userAccount), "userAccount can not be null or empty");
		}
		catch (Exception exception) {
			// Validate's message is passed through unchanged.
			throw new BadRequestException(exception.getMessage());
		}
		
	}
}
