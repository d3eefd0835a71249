/*
 * Integer codes for error responses of the Registration API, extending the shared
 * ResponseCodeConstants. Codes 3 to 5 cover authentication and server errors, and 11 to 27 cover
 * failures specific to registration.
 */
package net.zalnoren.smd.hlkapi.registration;

import net.zalnoren.ResponseCodeConstants;

/**
 * Response code constants for error responses for the Registration API.
 */
public class RegistrationResponseCodeConstants extends ResponseCodeConstants {

	public static final int AUTHENTICATION_FAILED = 3;

	public static final int INTERNAL_SERVER_UNEXPECTED_ERROR = 4;

	public static final int INTERNAL_SERVER_TEMPORARY_ERROR = 5;

	/**
	 * Codes jump from 5 to 11; values 6 to 10 are not declared in this class.
	 */
	public static final int INVALID_CERTIFICATE = 11;

	public static final int PASSWORD_DECRYPTION_FAILED = 12;

	public static final int INVALID_PFX_PASSWORD = 13;

	public static final int ORG_NOT_REGISTERED = 14;

	public static final int HPIO_CREDENTIAL_INSTALLATION_FAILED = 15;

	public static final int ELS_PUBLISH_FAILED = 16;

	public static final int SMD_INTERACTION_PUBLISH_FAILED = 17;

	public static final int ALIAS_PUBLISH_FAILED = 18;

	public static final int HPIO_NOT_FOUND = 19;

	public static final int HPIO_CERT_NOT_REGISTERED = 20;

	public static final int NOT_NOMINATED_EDI = 21;

	/**
	 * Codes 22 to 25 are the removal counterparts of 15 to 18, in another order: key uninstall for
	 * 15, alias for 18, ELS for 16 and SMD interaction for 17.
	 */
	public static final int HPIO_KEY_UNINSTALLATION_FAILED = 22;

	public static final int ALIAS_UNPUBLISH_FAILED = 23;

	public static final int ELS_UNPUBLISH_FAILED = 24;

	public static final int SMD_INTERACTION_UNPUBLISH_FAILED = 25;

	public static final int NOT_EXTERNAL_HPIO = 26;

	public static final int ELS_NOT_FOUND = 27;

}
