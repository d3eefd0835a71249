package nz.co.aldazo.hms2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import net.zalnoren.hms.endpoint.ws.InterconnectMessageStore;
import nz.co.aldazo.hms2.exception.ProfileException;
import nz.co.aldazo.hms2.messaging.IMessaging;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.messaging.MessageStore;
import nz.co.aldazo.hms2.messaging.Messaging;
import nz.co.aldazo.hms2.security.GRAKeyManager;

/**
 * The profile of one user (mailbox): its settings file, its message specs and stores, its messaging session and
 * keys. The passphrase and the active (logged on) state are held in memory only.
 */
public class UserProfile {

	/** The mailbox (EDI account) of the user; required. */
	public static final String MAILBOX = "mailbox";

	/** Whether the profile runs as a service user without a person logging on. */
	public static final String SERVICE_USER = "serviceuser";

	private final String name;

	private final File file;

	private final Properties settings = new Properties();

	private final List<UserProfileListener> listeners = new ArrayList<UserProfileListener>();

	private char[] passphrase;

	private boolean active;

	private IMessaging messaging;

	private MessageSpecManager messageSpecManager;

	private MessageStore messageStore;

	private GRAKeyManager graKeyManager;

	/**
	 * A profile read from the file; a file that does not exist yet gives an empty profile.
	 */
	public UserProfile(String name, File file) {
		this.name = name;
		this.file = file;
		if (file.isFile()) {
			try {
				PropertiesUtils.loadProfile(settings, file);
			} catch (IOException e) {
				throw new ProfileException("Cannot read the user profile " + file + ": " + e.getMessage());
			}
		}
	}

	public String getName() {
		return name;
	}

	public File getFile() {
		return file;
	}

	public synchronized String getProfileSetting(String key) {
		return settings.getProperty(key);
	}

	public synchronized Properties getProfileSettings(String[] keys) {
		return select(settings, keys);
	}

	public synchronized void setProfileSetting(String key, String value) {
		settings.setProperty(key, value);
		changed();
	}

	public synchronized void setProfileSettings(Properties properties) {
		for (Enumeration e = properties.propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			settings.setProperty(key, properties.getProperty(key));
		}
		changed();
	}

	public synchronized void store() throws IOException {
		PropertiesUtils.storeProfile(settings, file, true, false, true);
	}

	/**
	 * Whether the required settings are there: a mailbox.
	 */
	public boolean isValid() {
		String mailbox = getProfileSetting(MAILBOX);
		return mailbox != null && mailbox.trim().length() > 0;
	}

	public boolean isServiceUser() {
		return Utils.getBooleanValue(getProfileSetting(SERVICE_USER), false);
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Logs the user on (true) or off (false).
	 */
	public void setActive(boolean active) {
		boolean was = this.active;
		this.active = active;
		if (was == active) {
			return;
		}
		List<UserProfileListener> copy;
		synchronized (listeners) {
			copy = new ArrayList<UserProfileListener>(listeners);
		}
		UserProfileEvent event = new UserProfileEvent(this);
		for (UserProfileListener listener : copy) {
			if (active) {
				listener.onUserLoggedOn(event);
			} else {
				listener.onUserLoggedOff(event);
			}
		}
	}

	public char[] getPassphrase() {
		return passphrase;
	}

	public void setPassphrase(char[] passphrase) {
		this.passphrase = passphrase;
	}

	public void addUserProfileListener(UserProfileListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeUserProfileListener(UserProfileListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * The messaging session of the mailbox; null when the profile names no mailbox.
	 */
	public synchronized IMessaging getMessaging() {
		if (messaging == null && isValid()) {
			messaging = new Messaging(this);
		}
		return messaging;
	}

	public synchronized MessageSpecManager getMessageSpecManager() {
		checkValid();
		if (messageSpecManager == null) {
			messageSpecManager = new MessageSpecManager(this);
		}
		return messageSpecManager;
	}

	public synchronized MessageStore getMessageStore() {
		checkValid();
		if (messageStore == null) {
			try {
				messageStore = new InterconnectMessageStore(this);
			} catch (Exception e) {
				throw new ProfileException("Cannot open the message store of " + name + ": " + e.getMessage());
			}
		}
		return messageStore;
	}

	public synchronized GRAKeyManager getGRAKeyManager() {
		if (graKeyManager == null) {
			graKeyManager = new GRAKeyManager(this);
		}
		return graKeyManager;
	}

	public String toString() {
		return name;
	}

	private void checkValid() {
		if (!isValid()) {
			throw new ProfileException("The user profile " + name + " has no " + MAILBOX + " setting.");
		}
	}

	/** The message specs are read from the settings again when next asked for. */
	private void changed() {
		messageSpecManager = null;
	}

	public static Properties select(Properties settings, String[] keys) {
		Properties result = new Properties();
		boolean all = keys == ProfileConstants.ALL_SETTINGS || keys == null;
		if (all) {
			result.putAll(settings);
			return result;
		}
		for (int i = 0; i < keys.length; i++) {
			String value = settings.getProperty(keys[i]);
			if (value != null) {
				result.setProperty(keys[i], value);
			}
		}
		return result;
	}
}
