/*
 * Request object, bound to XML through JAXB, that carries an EDI account, a PEM encoded key and
 * its passphrase for the register HPIO cert call. The caller fills the fields through the setters,
 * then calls validate before use. getRequestAsString builds the loggable form from the EDI account
 * alone.
 */
package net.zalnoren.smd.hlkapi.registration;

import javax.xml.bind.annotation.XmlRootElement;

import net.zalnoren.AbstractRequest;
import net.zalnoren.BadRequestException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Request objects for the register HPIO cert call.
 */
@XmlRootElement
public class RegisterHpioCertRequest extends AbstractRequest {

	/**
	 * Generated serialId
	 */
	private static final long serialVersionUID = -4521677433363816484L;

	/**
	 * EDI
	 */
	private String ediAccount;

	/**
	 * PEM encoded key
	 */
	private String pemEncodedKey;

	/**
	 * Passphrase
	 */
	private String passphrase;

	/**
	 * Only the EDI account must be non-blank. The key and passphrase are only checked for null, so
	 * an empty string passes. The first failing check throws IllegalArgumentException.
	 */
	public void validate() throws BadRequestException {
		Validate.isTrue(StringUtils.isNotBlank(this.getEdiAccount()), "ediAccount can not be null or empty");
		Validate.notNull(this.getPemEncodedKey(), "pfxBytes can not be null");
		Validate.notNull(this.getPassphrase(), "passphrase can not be null");
	}

	public void setEdiAccount(String ediAccount) {
		this.ediAccount = ediAccount;
	}

	public String getEdiAccount() {
		return this.ediAccount;
	}

	public void setPemEncodedKey(String pemEncodedKey) {
		this.pemEncodedKey = pemEncodedKey;
	}

	public String getPemEncodedKey() {
		return this.pemEncodedKey;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}

	public String getPassphrase() {
		return this.passphrase;
	}

	/**
	 * All attributes in request object as loggable string.
	 *
	 */
	public String getRequestAsString() {
		// The key and passphrase are left out, so they never reach the log line; for example, an
		// account ABC gives edi[ABC],.
		StringBuffer sb = new StringBuffer("edi[" + this.getEdiAccount() + "],");
		return sb.toString();
	}
}
