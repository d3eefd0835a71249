package nz.co.aldazo.hms2.config;

import java.io.File;
import java.io.IOException;

import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.PerformanceLog;
import nz.co.aldazo.hms2.UserProfile;

/**
 * What the tasks of the client see of the installation: profiles and logs.
 */
public interface IConfiguration {

	UserProfile[] getUserProfiles();

	UserProfile[] getActiveUserProfiles();

	UserProfile getUserProfileByMailbox(String mailbox);

	String getSystemProfileSetting(String key);

	void setSystemProfileSetting(String key, String value);

	File getSystemProfileFile();

	/** Writes the system profile: keep a backup, hash the values, force it to disk. */
	void storeSystemProfile(boolean backup, boolean hashed, boolean sync) throws IOException;

	/** The profile files of the installed modules. */
	String[] getInstalledModulesProfile();

	Log getErrorLog();

	Log getEventLog();

	PerformanceLog getPerformanceLog();
}
