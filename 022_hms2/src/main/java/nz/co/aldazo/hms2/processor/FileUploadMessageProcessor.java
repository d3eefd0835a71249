package nz.co.aldazo.hms2.processor;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.messaging.MessageSpec;

/**
 * Processor of the large-file upload messages.
 */
public class FileUploadMessageProcessor extends MessageProcessor {

	/** User setting: the days a large file waits for its upload before it expires (default 7). */
	public static final String EXPIRY_DAYS = "largefile.upload.expirydays";

	public FileUploadMessageProcessor(MessageSpec messageSpec) {
		super(messageSpec);
	}

	public static int getExpiryDays(UserProfile userProfile) {
		return Utils.getIntValue(userProfile.getProfileSetting(EXPIRY_DAYS), 7);
	}
}
