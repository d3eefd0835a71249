package nz.co.aldazo.hms2;

import java.util.UUID;

/**
 * Small conversions used with profile settings.
 */
public class Utils {

	public static String createUniqueID() {
		return UUID.randomUUID().toString();
	}

	public static boolean getBooleanValue(String value, boolean defaultValue) {
		if (value == null || value.trim().length() == 0) {
			return defaultValue;
		}
		return Boolean.valueOf(value.trim()).booleanValue();
	}

	public static int getIntValue(String value, int defaultValue) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static long getLongValue(String value, long defaultValue) {
		try {
			return Long.parseLong(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Stops a thread: interrupts it and waits a moment for it to end.
	 */
	public static void killThread(Thread thread) {
		if (thread == null || !thread.isAlive()) {
			return;
		}
		thread.interrupt();
		try {
			thread.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
