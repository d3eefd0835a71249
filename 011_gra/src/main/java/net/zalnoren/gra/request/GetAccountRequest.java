package net.zalnoren.gra.request;

import java.math.BigInteger;

import net.zalnoren.AbstractRequest;
import net.zalnoren.BadRequestException;
import net.zalnoren.common.lang.StringUtils;

import org.apache.commons.lang.Validate;

/**
 * Asks for the user account a certificate (issuer DN and serial number) is registered to.
 */
public class GetAccountRequest extends AbstractRequest {

	private String issuerDN;
	private BigInteger serialNumber;

	public String getIssuerDN() {
		return issuerDN;
	}

	public void setIssuerDN(String issuerDN) {
		this.issuerDN = issuerDN;
	}

	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(BigInteger serialNumber) {
		this.serialNumber = serialNumber;
	}

	@Override
	public void validate() throws BadRequestException {
		try {
			Validate.isTrue(!StringUtils.isBlank(issuerDN), "issuerDN can not be null or empty");
			Validate.notNull(serialNumber, "serialNumber can not be null");
		}
		catch (Exception exception) {
			throw new BadRequestException("invalid request: " + exception.getMessage());
		}
	}
}
