package net.zalnoren.gra.request;

import net.zalnoren.AbstractRequest;
import net.zalnoren.BadRequestException;
import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.common.utils.DotNetNaming;
import net.zalnoren.gra.CertificateTypeConstants;

import org.apache.commons.lang.Validate;

/**
 * Asks for a certificate whose issue the CA left pending under a transaction ID.
 */
public class GetPendingCertificateRequest extends AbstractRequest {

	private String userAccount;
	private String type;
	private String transactionID;

	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
		if (this.userAccount != null) {
			this.userAccount = DotNetNaming.fromDotNetName(this.userAccount);
		}
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTransactionID() {
		return transactionID;
	}

	public void setTransactionID(String transactionID) {
		this.transactionID = transactionID;
	}

	@Override
	public void validate() throws BadRequestException {
		try {
			Validate.isTrue(!StringUtils.isBlank(userAccount), "userAccount can not be null or empty");
			Validate.isTrue(!StringUtils.isBlank(type), "type can not be null or empty");
			Validate.isTrue(type.equals(CertificateTypeConstants.CIPHER)
					|| type.equals(CertificateTypeConstants.SIGNATURE), "invalid type value '" + type + "'");
			Validate.isTrue(!StringUtils.isBlank(transactionID), "transactionID can not be null or empty");
		}
		catch (Exception exception) {
			throw new BadRequestException("invalid request: " + exception.getMessage());
		}
	}
}
