/*
 * Shared RequestProperty values that GetCertificateRequest compares against to choose how many
 * certificates come back and in what order. Its getters fall back to RETURN_CURRENT and
 * ORDERBY_ACTIVATION_DATE when a field is unset.
 */
package net.zalnoren.gra;

import net.zalnoren.RequestProperty;

public class CertificateReturnConstants {
	
	/**
	 * All activated certificates.
	 */
	public static final RequestProperty RETURN_ALL = new RequestProperty("all");

	/**
	 * Only one last active certificate.
	 */
	public static final RequestProperty RETURN_CURRENT = new RequestProperty("current");

	/*
	 * orderBy type
	 */
	public static final RequestProperty ORDERBY_ACTIVATION_DATE = new RequestProperty("activation");
	public static final RequestProperty ORDERBY_REGISTRATION_DATE = new RequestProperty("registration");
}
