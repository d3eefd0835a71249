package nz.co.aldazo.hms2.client.messagetracker;

import java.io.File;
import java.net.URL;

import nz.co.aldazo.hms2.FileUtils;

/**
 * Makes the <code>LockedMessage</code> of a message file.
 */
public class LockedMessageBuilder {

	public static LockedMessage build(URL message) {
		File file = new File(FileUtils.getPath(message));
		return new LockedMessage(file.getName(), file.lastModified());
	}

}
