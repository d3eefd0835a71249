package nz.co.aldazo.hms2;

/**
 * Maps account names between their .NET form (DOMAIN\name) and the plain HMS form (name).
 */
public class DotNetNaming {

	private static final char SEPARATOR = '\\';

	public static String fromDotNetName(String name) {
		if (name == null) {
			return null;
		}
		return name.substring(name.lastIndexOf(SEPARATOR) + 1);
	}

	public static String toDotNetName(String name) {
		return name;
	}
}
