/*
 * Request that identifies a CA by symbolic name or by issuer DN; validate requires at least one of
 * them to hold text.
 */
package net.zalnoren.gra.request;

import net.zalnoren.AbstractRequest;
import net.zalnoren.BadRequestException;
import net.zalnoren.common.lang.StringUtils;

import org.apache.commons.lang.Validate;

public class GetCaInfoRequest extends AbstractRequest {
	
	private String issuerDN;
	private String symbolicName;
	
	public String getSymbolicName() {
		return symbolicName;
	}

	public void setSymbolicName(String symbolicName) {
		this.symbolicName = symbolicName;
	}

	public String getIssuerDN() {
		return issuerDN;
	}

	public void setIssuerDN(String issuerDN) {
		this.issuerDN = issuerDN;
	}

	public void validate() throws BadRequestException {
		
		try {
			// Passes when either field is non-blank. For example, symbolicName null with issuerDN
			// "CN=CA1" passes, while both blank fails.
			Validate.isTrue(!StringUtils.isBlank(symbolicName) || !StringUtils.isBlank(issuerDN), "The issuerDN can not be null or empty when the symbolicName is null or empty");
		}
		catch (Exception exception) {
			// Validate's IllegalArgumentException message is reused as the BadRequestException
			// message.
			throw new BadRequestException(exception.getMessage());
		}
	}
	
}
