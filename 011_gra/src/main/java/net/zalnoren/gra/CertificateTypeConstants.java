/*
 * String codes for certificate types; the request classes check their type fields against
 * different subsets of these.
 */
package net.zalnoren.gra;

public final class CertificateTypeConstants {

	public static final String CIPHER = "cipher";
	public static final String SIGNATURE = "signature";
	public static final String DUAL = "dual";
	public static final String CA = "ca";
	public static final String SMD = "smd";

}
