package nz.co.aldazo.hms2.client.task;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the message proxies of large files (".lf") waiting in a folder.
 */
public class LargeFileFilter implements FileFilter {

	public boolean accept(File file) {
		return file.isFile() && file.getName().toLowerCase().endsWith(LargeFileTaskBase.LARGE_FILE_EXTENSION);
	}

}
