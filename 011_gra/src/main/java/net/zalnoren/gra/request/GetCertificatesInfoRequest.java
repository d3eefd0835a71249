/*
 * Certificate-info query keyed by user account, with type and orderBy kept as plain strings. The
 * getters replace a blank type with dual and a blank orderBy with "activation", and validate
 * checks those effective values along with a required non-blank account.
 */
package net.zalnoren.gra.request;

import net.zalnoren.AbstractRequest;
import net.zalnoren.BadRequestException;
import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.common.utils.DotNetNaming;
import net.zalnoren.gra.CertificateReturnConstants;
import net.zalnoren.gra.CertificateTypeConstants;

import org.apache.commons.lang.Validate;

public class GetCertificatesInfoRequest extends AbstractRequest {
	
	private String userAccount;
	private String type;
	private String orderBy;
	
	public String getUserAccount() {
		return userAccount;
	}
	
	public void setUserAccount(String userAccount){
		this.userAccount = userAccount;
		// A non-null account passes through DotNetNaming.fromDotNetName before it is stored, and
		// null is kept as null.
		if(this.userAccount != null){
		this.userAccount = DotNetNaming.fromDotNetName(this.userAccount);
		}
	}

	@Override
	public void validate() throws BadRequestException {
		
		try {
			Validate.isTrue(!StringUtils.isBlank(userAccount), "userAccount can not be null or empty");
			// Only cipher, signature and dual are accepted; smd is rejected here, as is ca.
			Validate.isTrue(CertificateTypeConstants.CIPHER.equals(getType())
					|| CertificateTypeConstants.SIGNATURE.equals(getType())
					|| CertificateTypeConstants.DUAL.equals(getType()), "invalid type value '" + getType() + "'");
			// orderBy is compared with the constants' string values. For example, "registration"
			// passes, any other non-blank text fails, and blank becomes "activation".
			Validate.isTrue(CertificateReturnConstants.ORDERBY_ACTIVATION_DATE.getValue().equals(getOrderBy())
					|| CertificateReturnConstants.ORDERBY_REGISTRATION_DATE.getValue().equals(getOrderBy()), "invalid orderBy value '" + getOrderBy() + "'");
		}
		catch (Exception exception) {
			// Any failure becomes a BadRequestException with Validate's message.
			throw new BadRequestException(exception.getMessage());
		}
		
	}
	
	
	public String getOrderBy() {
		// Blank covers null, empty and whitespace-only, so all three give "activation".
		return (StringUtils.isBlank(orderBy)) ? CertificateReturnConstants.ORDERBY_ACTIVATION_DATE.getValue() : orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public String getType() {
		// Blank or null yields "dual".
		return (StringUtils.isBlank(type)) ? CertificateTypeConstants.DUAL : type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
}
