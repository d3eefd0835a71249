package net.zalnoren.common.utils;

/**
 * Maps account names of the .NET messaging system to the account names used here.
 */
public class DotNetNaming {

	/**
	 * @return the account name for the .NET name: trimmed and in lower case
	 */
	public static String fromDotNetName(String name) {
		if (name == null)
			return null;
		return name.trim().toLowerCase();
	}
}
