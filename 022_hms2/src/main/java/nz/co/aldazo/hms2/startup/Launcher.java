package nz.co.aldazo.hms2.startup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nz.co.aldazo.hms2.Log;

/**
 * The class loader HMS is started through; it restarts HMS (a new JVM with the same class path and command)
 * after an update.
 */
public class Launcher extends ClassLoader {

	/**
	 * Starts HMS again in a new JVM and ends this one; when it cannot, the error is logged and this one goes on.
	 */
	public static void restart() {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		String home = System.getProperty("hms.home");
		if (home != null) {
			command.add("-Dhms.home=" + home);
		}
		String main = System.getProperty("sun.java.command");
		try {
			if (main == null) {
				throw new IOException("The command HMS was started with is not known.");
			}
			for (String part : main.split(" ")) {
				command.add(part);
			}
			new ProcessBuilder(command).inheritIO().start();
		} catch (IOException e) {
			Log.getDefaultErrorLog().log("Cannot restart HMS", e);
			return;
		}
		System.exit(0);
	}
}
