package nz.co.aldazo.hms2;

/**
 * The operating system HMS runs on.
 */
public class OsUtils {

	/** The version, e.g. "10.0". */
	public static String getSystemOsVersion() {
		return System.getProperty("os.name") + " " + System.getProperty("os.version");
	}

	/** The build part of the version (after its second dot), or "" when it has none. */
	public static String getSystemOsBuildNumber() {
		String[] parts = System.getProperty("os.version", "").split("\\.");
		return parts.length > 2 ? parts[2] : "";
	}
}
