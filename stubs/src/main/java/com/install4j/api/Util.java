// Stand-in of the install4j runtime (not on Maven Central): only what the 001 scripts call.
package com.install4j.api;

import java.io.IOException;

/**
 * Operating system checks and dialogs. Dialogs are asked at the console: the
 * answer is the text of an option, read as a line from standard input.
 */
public class Util {

	public static boolean isWindows() {
		return System.getProperty("os.name").startsWith("Windows");
	}

	public static boolean isMacOS() {
		return System.getProperty("os.name").startsWith("Mac");
	}

	public static boolean isAtLeastWindowsVista() {
		return isWindows() && Double.parseDouble(System.getProperty("os.version")) >= 6.0;
	}

	public static boolean isAtLeastWindows7() {
		return isWindows() && Double.parseDouble(System.getProperty("os.version")) >= 6.1;
	}

	public static void showMessage(String message, int messageType) {
		System.out.println(message);
	}

	/** Returns the index of the option answered, or -1 when the input ends. */
	public static int showOptionDialog(String message, String[] options, int messageType) throws IOException {
		while (true) {
			System.out.println(message + " [" + String.join("/", options) + "]");
			String answer = readLine();
			if (answer == null)
				return -1;
			for (int i = 0; i < options.length; i++)
				if (options[i].equalsIgnoreCase(answer.trim()))
					return i;
		}
	}

	private static String readLine() throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = System.in.read()) != -1 && c != '\n')
			line.append((char) c);
		return c == -1 && line.length() == 0 ? null : line.toString();
	}
}
