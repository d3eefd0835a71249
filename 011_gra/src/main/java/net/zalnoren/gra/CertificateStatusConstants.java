/*
 * Plain string codes for the four certificate states, kept as constants so every comparison uses
 * one spelling.
 */
package net.zalnoren.gra;

public final class CertificateStatusConstants {

	public static final String ACTIVE = "active";
	public static final String INACTIVE = "inactive";
	public static final String REVOKED = "revoked";
	public static final String EXPIRED = "expired";

}
