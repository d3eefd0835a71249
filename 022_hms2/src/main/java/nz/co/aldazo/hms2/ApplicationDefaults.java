package nz.co.aldazo.hms2;

/**
 * Defaults of the application when the profiles do not set them.
 */
public class ApplicationDefaults {

	/** Start of the daily run window: 08:00 (GMT time of day, ms). */
	public static final long DEFAULT_START_TIME = 8L * 60 * 60 * 1000;

	/** End of the daily run window: 18:00 (GMT time of day, ms). */
	public static final long DEFAULT_STOP_TIME = 18L * 60 * 60 * 1000;

	/** The longest name of a folder or mailbox setting. */
	public static int getDirectoryNameMaxLength() {
		return 255;
	}

	/** The longest name of a message file. */
	public static int getMessageFilenameMaxLength() {
		return 200;
	}
}
