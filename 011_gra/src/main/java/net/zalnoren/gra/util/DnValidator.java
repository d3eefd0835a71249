/*
 * Checks that a certificate distinguished name parses and carries non-blank CN, C, O, ST, L and
 * email attributes. validate parses the string with X500Name and reads the first five attributes
 * through its getters. It then finds the email by scanning the parsed name's text with
 * getEmailFromDN, which tries each keyword in EMAILIDS in turn through getAttributeFromDN. Every
 * failure reaches the caller as InvalidDnException.
 */
package net.zalnoren.gra.util;

import java.util.StringTokenizer;

import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.gra.request.InvalidDnException;

import sun.security.x509.X500Name;

/**
 * DnValidator, validator for certificate DN
 *
 */
public final class DnValidator {

	public static final String EMAIL = "rfc822name";

	public static final String EMAIL1 = "email";

	public static final String EMAIL2 = "EmailAddress";

	public static final String EMAIL3 = "E";

	/**
	 * Search order for getEmailFromDN: the first keyword that yields a value wins, so an
	 * rfc822name entry shadows a later E entry.
	 */
	private static final String[] EMAILIDS = {EMAIL, EMAIL1, EMAIL2, EMAIL3};

	/**
	 * Validate a certificate dn. The valid dn should include:
	 * <ul>
	 * <li>common name (CN)</li>
	 * <li>country (C)</li>
	 * <li>organization (O)</li>
	 * <li>state (ST)</li>
	 * <li>locality (L)</li>
	 * <li>email address (EMAILADDRESS)</li>
	 * </ul>
	 *
	 * @param dn
	 * @throws InvalidDnException
	 */
	public static final void validate(String dn) throws InvalidDnException {
		try {
			if (StringUtils.isBlank(dn))
				throw new InvalidDnException("dn can not be null or empty");

			X500Name name = new X500Name(dn);
			String cn = name.getCommonName();
			if (StringUtils.isBlank(cn))
				throw new InvalidDnException(
						"common name (CN) can not be null or empty");
			String country = name.getCountry();
			if (StringUtils.isBlank(country))
				throw new InvalidDnException(
						"country (C) can not be null or empty");
			String organization = name.getOrganization();
			if (StringUtils.isBlank(organization))
				throw new InvalidDnException(
						"organization (O) can not be null or empty");
			String state = name.getState();
			if (StringUtils.isBlank(state))
				throw new InvalidDnException(
						"state (ST) can not be null or empty");
			String locality = name.getLocality();
			if (StringUtils.isBlank(locality))
				throw new InvalidDnException(
						"locality (L) can not be null or empty");

			// The email is found by a text scan of the parsed name's string form, not through an
			// X500Name getter.
			String email = getEmailFromDN(name.toString());
			if (StringUtils.isBlank(email))
				throw new InvalidDnException(
						"email address (EMAILADDRESS) can not be null or empty");

		} catch (InvalidDnException e) {
			// Validation errors raised above pass through unchanged. Any other failure, such as
			// X500Name rejecting the syntax, is wrapped with the offending dn appended.
			throw e;
		} catch (Exception e) {
			throw new InvalidDnException(e.getMessage() + ": " + dn, e);
		}

	}

	/**
	 * Extract the first one found of rfc822name, email, EmailAddress, E in dn.
	 *
	 * @param dn
	 * @return email string
	 */
	public static String getEmailFromDN(String dn) {
		String email = null;
		// The loop stops at the first keyword that yields a value and returns null when none
		// matches.
		for (int i = 0; i < EMAILIDS.length && email == null; i++) {
			email = getAttributeFromDN(dn, EMAILIDS[i]);
		}
		return email;
	}

	public static String getAttributeFromDN(String dn, String attributeName) {
		if ((dn == null) || (attributeName == null))
			return null;
		String attributeValue = null;
		attributeName = attributeName + "=";
		StringTokenizer tokenizer = new StringTokenizer(dn, ", \t\n\r\f");
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			// The strict length check skips a bare "E=" with no value. The case-insensitive prefix
			// test means "E=" does not match "EMAILADDRESS=".
			if ((token.length() > attributeName.length())
					&& (token.substring(0, attributeName.length())
							.equalsIgnoreCase(attributeName))) {
				attributeValue = token.substring(attributeName.length());
				break;
			}
		}
		return attributeValue;
	}

}
