package nz.co.aldazo.hms2.security;

import java.util.EventObject;

/**
 * A certificate of a user expires soon; the source is the user's {@link GRAKeyManager}.
 */
public class CertificateExpiringEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final String type;

	private final int daysToExpiry;

	private final boolean thirdParty;

	public CertificateExpiringEvent(GRAKeyManager source, String type, int daysToExpiry, boolean thirdParty) {
		super(source);
		this.type = type;
		this.daysToExpiry = daysToExpiry;
		this.thirdParty = thirdParty;
	}

	/** The kind of certificate: "signature" or "cipher". */
	public String getType() {
		return type;
	}

	public int getDaysToExpiry() {
		return daysToExpiry;
	}

	/** Whether the certificate is one the user holds for another party. */
	public boolean isThirdParty() {
		return thirdParty;
	}
}
