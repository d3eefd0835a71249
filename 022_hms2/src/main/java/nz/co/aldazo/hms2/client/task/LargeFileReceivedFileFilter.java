package nz.co.aldazo.hms2.client.task;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files (".lfr") that mark a large file as received.
 */
public class LargeFileReceivedFileFilter implements FileFilter {

	public boolean accept(File file) {
		return file.isFile() && file.getName().toLowerCase().endsWith(LargeFileTaskBase.RECEIVED_FILE_EXTENSION);
	}

}
