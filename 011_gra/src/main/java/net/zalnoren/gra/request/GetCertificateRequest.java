/*
 * Certificate lookup request whose fields are RequestProperty wrappers. The getters for return,
 * type and orderBy substitute defaults (current, dual, activation) when a field is missing or
 * blank, and validate checks those effective values rather than the raw fields. The user account
 * is converted through DotNetNaming whenever it is set, and username is an alias for the same
 * field.
 */
package net.zalnoren.gra.request;

import net.zalnoren.AbstractRequest;
import net.zalnoren.BadRequestException;
import net.zalnoren.RequestProperty;
import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.common.utils.DotNetNaming;
import net.zalnoren.gra.CertificateReturnConstants;
import net.zalnoren.gra.CertificateTypeConstants;

import org.apache.commons.lang.Validate;

public class GetCertificateRequest extends AbstractRequest {
	
	private RequestProperty userAccount;
	private RequestProperty subjectDN;
	private RequestProperty type;
	private boolean includesExpired = false;
	private RequestProperty returnType;
	private RequestProperty orderBy;

	public boolean isIncludesExpired() {
		return includesExpired;
	}

	public void setIncludesExpired(boolean includesExpired) {
		this.includesExpired = includesExpired;
	}

	public RequestProperty getReturn() {
		// A null wrapper, or one with a blank value, yields the shared RETURN_CURRENT instance.
		return (returnType == null || StringUtils.isBlank(returnType.getValue()))
				? CertificateReturnConstants.RETURN_CURRENT : returnType;
	}

	public void setReturn(RequestProperty returnType) {
		this.returnType = returnType;
	}

	public RequestProperty getSubjectDN() {
		return subjectDN;
	}

	public void setSubjectDN(RequestProperty subjectDN) {
		this.subjectDN = subjectDN;
	}

	public RequestProperty getType() {
		// A blank or missing type yields a new RequestProperty holding "dual" on each call.
		return (type == null || StringUtils.isBlank(type.getValue()))
				? new RequestProperty(CertificateTypeConstants.DUAL) : type;
	}

	public void setType(RequestProperty type) {
		this.type = type;
	}

	public RequestProperty getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(RequestProperty userAccount) {
		
		// Only a wrapper with a non-null value is converted: its value goes through
		// DotNetNaming.fromDotNetName and is stored in a new RequestProperty. A null wrapper, or
		// one with a null value, is stored as given.
		if(userAccount != null && userAccount.getValue() != null){
			String value = DotNetNaming.fromDotNetName(userAccount.getValue());
			this.userAccount = new RequestProperty(value);
		}
		else {
		this.userAccount = userAccount;
		}
		
	}

	/**
	 * username reads and writes the same field as userAccount, so setting either one overwrites
	 * the other.
	 */
	public RequestProperty getUsername() {
		return getUserAccount();
	}

	public void setUsername(RequestProperty username) {
		setUserAccount(username);
	}

	@Override
	public void validate() throws BadRequestException {
		
		try {
			// At least one of userAccount or subjectDN must carry non-blank text; the raw fields
			// are checked directly.
			Validate.isTrue((userAccount != null && !StringUtils.isBlank(userAccount.getValue()))
					|| (subjectDN != null && !StringUtils.isBlank(subjectDN.getValue())), "one of userAccount and subjectDN can not be null or empty");
			// An unset orderBy becomes ORDERBY_ACTIVATION_DATE through getOrderBy, so only an
			// explicit value other than the two constants fails.
			Validate.isTrue(CertificateReturnConstants.ORDERBY_ACTIVATION_DATE.equals(getOrderBy())
					|| CertificateReturnConstants.ORDERBY_REGISTRATION_DATE.equals(getOrderBy()), "invalid orderBy value '" + getOrderBy().getValue() + "'");
			// Return values are compared as RequestProperty objects through equals, after the
			// default has been applied.
			Validate.isTrue(CertificateReturnConstants.RETURN_CURRENT.equals(getReturn())
					|| CertificateReturnConstants.RETURN_ALL.equals(getReturn()), "invalid return value '" + getReturn().getValue() + "'");
			// Type is compared by string value. Cipher, signature, dual and smd pass, and ca does
			// not.
			Validate.isTrue(CertificateTypeConstants.CIPHER.equals(getType().getValue())
					|| CertificateTypeConstants.SIGNATURE.equals(getType().getValue())
					|| CertificateTypeConstants.DUAL.equals(getType().getValue())
					|| CertificateTypeConstants.SMD.equals(getType().getValue()), "invalid type value '" + getType().getValue() + "'");
		}
		catch (Exception exception) {
			// Validate's IllegalArgumentException message becomes the BadRequestException message,
			// without a prefix.
			throw new BadRequestException(exception.getMessage());
		}
		
	}
	
	public RequestProperty getOrderBy() {
		// Falls back to the shared ORDERBY_ACTIVATION_DATE constant when unset or blank.
		return (orderBy == null || StringUtils.isBlank(orderBy.getValue()))
				? CertificateReturnConstants.ORDERBY_ACTIVATION_DATE : orderBy;
	}

	public void setOrderBy(RequestProperty orderBy) {
		this.orderBy = orderBy;
	}
}
