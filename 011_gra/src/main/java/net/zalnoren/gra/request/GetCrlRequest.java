/*
 * CRL request naming an issuer DN and an optional since-modified date; validate requires only a
 * non-blank issuer DN.
 */
package net.zalnoren.gra.request;

import java.util.Date;

import net.zalnoren.AbstractRequest;
import net.zalnoren.BadRequestException;
import net.zalnoren.common.lang.StringUtils;

import org.apache.commons.lang.Validate;

public class GetCrlRequest extends AbstractRequest {
	
	private String issuerDN;
	private Date sinceModifiedDate;
	
	/**
	 * The lower-case accessor pair delegates to getIssuerDN and setIssuerDN, so either property
	 * name binds to the same field.
	 */
	public String getIssuerdn() {
		return getIssuerDN();
	}

	public void setIssuerdn(String issuerdn) {
		setIssuerDN(issuerdn);
	}

	public String getIssuerDN() {
		return issuerDN;
	}

	public void setIssuerDN(String issuerDN) {
		this.issuerDN = issuerDN;
	}

	@Override
	public void validate() throws BadRequestException {
		
		try {
			// A null, empty or whitespace-only issuerDN fails, and Validate's message becomes the
			// BadRequestException message.
			Validate.isTrue(!StringUtils.isBlank(issuerDN), "issuerDN can not be null or empty");
		}
		catch (Exception exception) {
			throw new BadRequestException(exception.getMessage());
		}
	}

	/**
	 * Not checked by validate and may stay null.
	 */
	public Date getSinceModifiedDate() {
		return sinceModifiedDate;
	}

	public void setSinceModifiedDate(Date sinceModifiedDate) {
		this.sinceModifiedDate = sinceModifiedDate;
	}
	
}
