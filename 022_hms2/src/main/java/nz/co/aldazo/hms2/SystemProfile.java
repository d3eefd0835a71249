package nz.co.aldazo.hms2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import nz.co.aldazo.hms2.exception.ProfileException;

/**
 * The system profile: the settings of the installation, in the file "system.profile" of the HMS home (the system
 * property <code>hms.home</code>, else the working folder). The setting {@link #USER_PROFILES} names the user
 * profiles; each is the file "&lt;name&gt;.profile" beside it.
 */
public class SystemProfile {

	public static final String FILENAME = "system.profile";

	/** Comma separated names of the user profiles. */
	public static final String USER_PROFILES = "userprofiles";

	/** Class name of the {@link Application}. */
	public static final String APPLICATION = "application";

	/** The full version of the product. */
	public static final String PRODUCT_VERSION = "product.version";

	private static File file;

	private static Properties settings;

	private static List<UserProfile> userProfiles;

	private static Application application;

	private static final List<SystemProfileListener> listeners = new ArrayList<SystemProfileListener>();

	private static final List<ShutdownListener> shutdownListeners = new ArrayList<ShutdownListener>();

	/**
	 * Loads the profiles when not loaded yet, or when the HMS home has changed.
	 */
	private static synchronized void load() {
		File current = FileUtils.getFixedPath(FILENAME);
		if (settings != null && current.equals(file)) {
			return;
		}
		Properties properties = new Properties();
		try {
			PropertiesUtils.loadProfile(properties, current);
		} catch (IOException e) {
			throw new ProfileException("Cannot read the system profile " + current + ": " + e.getMessage());
		}
		file = current;
		settings = properties;
		application = null;
		List<UserProfile> profiles = new ArrayList<UserProfile>();
		String[] names = PropertiesUtils.getPropertyList(properties, USER_PROFILES, ",");
		for (int i = 0; i < names.length; i++) {
			profiles.add(new UserProfile(names[i], new File(current.getParentFile(), names[i] + ".profile")));
		}
		userProfiles = profiles;
	}

	public static String getProfileSetting(String key) {
		load();
		return settings.getProperty(key);
	}

	public static String getProfileSetting(String key, String defaultValue) {
		load();
		return settings.getProperty(key, defaultValue);
	}

	/**
	 * The settings of the keys that are set ({@link ProfileConstants#ALL_SETTINGS} for all).
	 */
	public static Properties getProfileSettings(String[] keys) {
		load();
		return UserProfile.select(settings, keys);
	}

	public static void setProfileSetting(String key, String value) {
		load();
		settings.setProperty(key, value);
		List<String> changed = new ArrayList<String>();
		changed.add(key);
		fireProfileChanged(changed);
	}

	public static void setProfileSettings(Properties properties) {
		load();
		List<String> changed = new ArrayList<String>();
		for (Enumeration e = properties.propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			settings.setProperty(key, properties.getProperty(key));
			changed.add(key);
		}
		fireProfileChanged(changed);
	}

	/**
	 * Writes the system profile and the user profiles to their files.
	 */
	public static synchronized void store() throws IOException {
		load();
		PropertiesUtils.storeProfile(settings, file, true, false, true);
		for (UserProfile profile : userProfiles) {
			profile.store();
		}
	}

	public static String getProductFullVersion() {
		return getProfileSetting(PRODUCT_VERSION, "");
	}

	public static UserProfile[] getUserProfiles() {
		load();
		return userProfiles.toArray(new UserProfile[userProfiles.size()]);
	}

	public static UserProfile[] getActiveUserProfiles() {
		List<UserProfile> active = new ArrayList<UserProfile>();
		UserProfile[] profiles = getUserProfiles();
		for (int i = 0; i < profiles.length; i++) {
			if (profiles[i].isActive()) {
				active.add(profiles[i]);
			}
		}
		return active.toArray(new UserProfile[active.size()]);
	}

	public static UserProfile getUserProfileByName(String name) {
		UserProfile[] profiles = getUserProfiles();
		for (int i = 0; i < profiles.length; i++) {
			if (profiles[i].getName().equalsIgnoreCase(name)) {
				return profiles[i];
			}
		}
		return null;
	}

	public static UserProfile getUserProfileByMailbox(String mailbox) {
		UserProfile[] profiles = getUserProfiles();
		for (int i = 0; i < profiles.length; i++) {
			String own = profiles[i].getProfileSetting(UserProfile.MAILBOX);
			if (own != null && own.equalsIgnoreCase(mailbox)) {
				return profiles[i];
			}
		}
		return null;
	}

	/**
	 * The application named by the setting {@link #APPLICATION}, created once.
	 */
	public static synchronized Application getApplication() {
		load();
		if (application == null) {
			String className = settings.getProperty(APPLICATION);
			if (className == null) {
				throw new ProfileException("The system profile names no " + APPLICATION + ".");
			}
			try {
				application = (Application) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new ProfileException("Cannot create the application " + className + ": " + e);
			}
		}
		return application;
	}

	public static void addSystemProfileListener(SystemProfileListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public static void addShutdownListener(ShutdownListener listener) {
		synchronized (shutdownListeners) {
			shutdownListeners.add(listener);
		}
	}

	/**
	 * Tells the shutdown listeners that HMS ends; exits the JVM with the status when exit is set.
	 */
	public static void shutdown(int status, boolean exit) {
		List<ShutdownListener> copy;
		synchronized (shutdownListeners) {
			copy = new ArrayList<ShutdownListener>(shutdownListeners);
		}
		ShutdownEvent event = new ShutdownEvent(SystemProfile.class);
		for (ShutdownListener listener : copy) {
			listener.onShutdown(event);
		}
		if (exit) {
			System.exit(status);
		}
	}

	private static void fireProfileChanged(List<String> changed) {
		List<SystemProfileListener> copy;
		synchronized (listeners) {
			copy = new ArrayList<SystemProfileListener>(listeners);
		}
		ProfileEvent event = new ProfileEvent(SystemProfile.class, changed);
		for (SystemProfileListener listener : copy) {
			listener.onProfileChanged(event);
		}
	}
}
