/*
 * Signed user request that names one certificate by issuer DN, serial number and type.
 * createSigningData checks these fields plus the inherited user account and joins them into the
 * exact byte string to be signed, so changing field order or encoding changes every signature.
 * validate checks the same fields except the account, reports problems as BadRequestException,
 * then runs the parent checks.
 */
package net.zalnoren.gra.request;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

import net.zalnoren.BadRequestException;
import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.gra.CertificateTypeConstants;

import org.apache.commons.lang.Validate;

public class ActivateCertificateRequest extends SignedUserRequest {
	
	private String issuerDN;
	private BigInteger serialNumber;
	private String type;
	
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public byte[] createSigningData() throws UnsupportedEncodingException {
		
		Validate.isTrue(!StringUtils.isBlank(getUserAccount()), "userAccount can not be null or empty");
		Validate.isTrue(!StringUtils.isBlank(type), "type can not be null or empty");
		// Only cipher, signature and smd pass; dual and ca are rejected.
		Validate.isTrue(type.equals(CertificateTypeConstants.CIPHER)
				|| type.equals(CertificateTypeConstants.SIGNATURE)
				|| type.equals(CertificateTypeConstants.SMD), "invalid type value '" + type + "'");
		Validate.isTrue(!StringUtils.isBlank(issuerDN), "issuerDN can not be null or empty");
		Validate.notNull(serialNumber, "serialNumber can not be null");

		// The fields are joined with no separators in this fixed order. For example, account "u1",
		// type "cipher", issuer "CN=CA1" and serial 42 give "u1cipherCN=CA142".
		StringBuffer buffer = new StringBuffer(getUserAccount());
		buffer.append(type);
		buffer.append(issuerDN);
		// The BigInteger is appended in its decimal toString form, so serial 255 adds "255".
		buffer.append(serialNumber);

		// The bytes are UTF-8, so non-ASCII characters in the account or DN take several bytes
		// each.
		return buffer.toString().getBytes("UTF-8");
	}

	@Override
	public void validate() throws BadRequestException {
		
		try {
			// The user account is not checked here, although createSigningData requires it.
			Validate.isTrue(!StringUtils.isBlank(type), "type can not be null or empty");
			// The same three values as in createSigningData, written as literals.
			Validate.isTrue(type.equals("cipher")
					|| type.equals("signature")
					|| type.equals("smd"), "invalid type value '" + type + "'");
			Validate.isTrue(!StringUtils.isBlank(issuerDN), "issuerDN can not be null or empty");
			Validate.notNull(serialNumber, "serialNumber can not be null");
		}
		catch (Exception exception) {
			// Validate's IllegalArgumentException, or a null type reaching equals, is rewrapped
			// with an "invalid request: " prefix.
			throw new BadRequestException("invalid request: " + exception.getMessage());
		}
		
		// Parent checks run only after this class's own fields pass.
		super.validate();
	}

}
