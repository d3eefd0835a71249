package nz.co.aldazo.hms2;

/**
 * Names used with the profiles.
 */
public class ProfileConstants {

	/** Passed to getProfileSettings for all the settings of a profile. */
	public static final String[] ALL_SETTINGS = new String[] { "*" };
}
