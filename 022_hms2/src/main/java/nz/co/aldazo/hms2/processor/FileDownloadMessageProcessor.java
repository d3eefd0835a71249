package nz.co.aldazo.hms2.processor;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.messaging.MessageSpec;

/**
 * Processor of the large-file download messages.
 */
public class FileDownloadMessageProcessor extends MessageProcessor {

	/** User setting: the days a large file waits for its download before it expires (default 7). */
	public static final String EXPIRY_DAYS = "largefile.download.expirydays";

	public FileDownloadMessageProcessor(MessageSpec messageSpec) {
		super(messageSpec);
	}

	public static int getExpiryDays(UserProfile userProfile) {
		return Utils.getIntValue(userProfile.getProfileSetting(EXPIRY_DAYS), 7);
	}
}
