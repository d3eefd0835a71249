package nz.co.aldazo.hms2.client;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.messaging.MessageSpec;

/**
 * Prepares the archives of the processed and deprocessed messages: the archive
 * folders of the message specs that keep copies.
 */
public class ArchiveManager {

	public static void initialize() {
		for (UserProfile userProfile : SystemProfile.getUserProfiles()) {
			try {
				for (MessageSpec spec : userProfile.getMessageSpecManager().getMessageSpecs()) {
					if (spec.isProcessArchiveEnabled() && spec.getProcessArchiveDirectory() != null) {
						FileUtils.getFixedPath(spec.getProcessArchiveDirectory()).mkdirs();
					}
					if (spec.isDeprocessArchiveEnabled() && spec.getDeprocessArchiveDirectory() != null) {
						FileUtils.getFixedPath(spec.getDeprocessArchiveDirectory()).mkdirs();
					}
				}
			} catch (Exception e) {
				Log.getDefaultErrorLog().log("Could not prepare the archives of " + userProfile.getName(), e);
			}
		}
	}

}
