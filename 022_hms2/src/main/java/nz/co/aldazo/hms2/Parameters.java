package nz.co.aldazo.hms2;

import java.io.File;

/**
 * Argument checks; each throws an IllegalArgumentException naming the argument.
 */
public class Parameters {

	public static void checkNullPointer(Object value, Class type, String name) {
		if (value == null) {
			throw new IllegalArgumentException("The " + type.getName() + " " + name + " is null.");
		}
	}

	public static void checkEmptyString(String value, String name) {
		if (value == null || value.trim().length() == 0) {
			throw new IllegalArgumentException("The " + name + " is null or empty.");
		}
	}

	public static void checkDirectory(File directory, String name) {
		if (directory == null || !directory.exists()) {
			throw new IllegalArgumentException("The " + name + " " + directory + " does not exist.");
		}
	}
}
