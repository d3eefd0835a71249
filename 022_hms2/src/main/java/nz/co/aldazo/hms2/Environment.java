package nz.co.aldazo.hms2;

import java.io.File;

/**
 * The folders and files of an HMS installation. Everything lives under the HMS home: the system property
 * <code>hms.home</code>, or the working folder when it is not set.
 */
public class Environment {

	public static final String INSTALLATION_DIRECTORY = new File(System.getProperty("hms.home", System.getProperty("user.dir"))).getAbsolutePath();

	public static final String ONLINE_INSTALLATION_DIRECTORY = INSTALLATION_DIRECTORY;

	public static final String[] BASE_DIRECTORYS = new String[] { INSTALLATION_DIRECTORY };

	public static final String HMS_EXE_PATH = INSTALLATION_DIRECTORY + File.separator + "hms";

	public static final boolean IS_DIAL_VPN = Boolean.getBoolean("hms.dialvpn");

	public static final String UPDATING_DIRECTORY = INSTALLATION_DIRECTORY + File.separator + "update";

	public static final String UPDATE_SUMMARY_FILE = UPDATING_DIRECTORY + File.separator + "summary.properties";

	public static final String UPDATING_QUEUE_DIRECTORY = UPDATING_DIRECTORY + File.separator + "queue";

	public static final String UPDATING_QUEUE_FILE = UPDATING_QUEUE_DIRECTORY + File.separator + "updating.queue";

	public static final String WAITING_QUEUE_DIRECTORY = UPDATING_DIRECTORY + File.separator + "waiting";

	public static final String WAITING_QUEUE_FILE = WAITING_QUEUE_DIRECTORY + File.separator + "waiting.queue";

	private static final String USER_HOME = System.getProperty("user.home");

	public static final String WINDOWS_MYDOCUMENT_DIRECTORY = USER_HOME + File.separator + "My Documents";

	public static final String WINDOWS_PROGRAM_FILES_DIRECTORY = System.getenv("ProgramFiles") != null ? System.getenv("ProgramFiles") : INSTALLATION_DIRECTORY;

	public static final String WINDOWS_PROGRAMS_MENU = USER_HOME + File.separator + "Start Menu" + File.separator + "Programs";

	public static final String WINDOWS_DESKTOP_DIRECTORY = USER_HOME + File.separator + "Desktop";

	public static final String WINDOWS_COMMON_PROGRAMS_MENU = WINDOWS_PROGRAMS_MENU;

	public static final String WINDOWS_COMMON_DESKTOP_DIRECTORY = WINDOWS_DESKTOP_DIRECTORY;

	public static boolean isMacOs() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}

	public static String getDownloadingDirectory(String version) {
		return UPDATING_DIRECTORY + File.separator + "download" + File.separator + version;
	}

	public static File getCommandFile(String version) {
		return new File(getDownloadingDirectory(version), "commands.txt");
	}

	public static String getInstallerExecutionDirectory(String mailbox) {
		return UPDATING_DIRECTORY + File.separator + "installer" + File.separator + mailbox;
	}

	public static File getUpdateBackupDirectory(String type) {
		return new File(UPDATING_DIRECTORY + File.separator + "backup" + File.separator + type);
	}

	public static File getUpdateBackupFile(String type) {
		return new File(getUpdateBackupDirectory(type), "backup.properties");
	}
}
