package nz.co.aldazo.hms2.config;

import java.io.File;
import java.io.IOException;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.PerformanceLog;
import nz.co.aldazo.hms2.ProfileConstants;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;

/**
 * The configuration of the client over the system profile; the logs are the ones the client sets (the default
 * logs until then). The system setting "installedmodules" lists the module profile files.
 */
public class StandardConfiguration implements IConfiguration {

	private Log errorLog;

	private Log eventLog;

	public UserProfile[] getUserProfiles() {
		return SystemProfile.getUserProfiles();
	}

	public UserProfile[] getActiveUserProfiles() {
		return SystemProfile.getActiveUserProfiles();
	}

	public UserProfile getUserProfileByMailbox(String mailbox) {
		return SystemProfile.getUserProfileByMailbox(mailbox);
	}

	public String getSystemProfileSetting(String key) {
		return SystemProfile.getProfileSetting(key);
	}

	public void setSystemProfileSetting(String key, String value) {
		SystemProfile.setProfileSetting(key, value);
	}

	public File getSystemProfileFile() {
		return FileUtils.getFixedPath(SystemProfile.FILENAME);
	}

	public void storeSystemProfile(boolean backup, boolean hashed, boolean sync) throws IOException {
		PropertiesUtils.storeProfile(SystemProfile.getProfileSettings(ProfileConstants.ALL_SETTINGS), getSystemProfileFile(), backup, hashed, sync);
	}

	public String[] getInstalledModulesProfile() {
		return PropertiesUtils.getPropertyList(SystemProfile.getProfileSettings(new String[] { "installedmodules" }), "installedmodules", ",");
	}

	public Log getErrorLog() {
		return errorLog != null ? errorLog : Log.getDefaultErrorLog();
	}

	public void setErrorLog(Log errorLog) {
		this.errorLog = errorLog;
	}

	public Log getEventLog() {
		return eventLog != null ? eventLog : Log.getDefaultEventLog();
	}

	public void setEventLog(Log eventLog) {
		this.eventLog = eventLog;
	}

	public PerformanceLog getPerformanceLog() {
		return PerformanceLog.getInstance();
	}
}
