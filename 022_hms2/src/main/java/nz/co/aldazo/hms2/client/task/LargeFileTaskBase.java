package nz.co.aldazo.hms2.client.task;

import java.io.File;
import java.io.FileFilter;

/**
 * Base of the large-file tasks. A large file is announced by a meta data file
 * (".lfmd", the properties of the transfer); once downloaded, a received file
 * (".lfr") points at the message proxy and the large file.
 */
public abstract class LargeFileTaskBase extends ProcessTaskBase {

	static final String META_FILE_EXTENSION = ".lfmd";

	static final String RECEIVED_FILE_EXTENSION = ".lfr";

	static final String LARGE_FILE_EXTENSION = ".lf";

	protected final Object LOCK = new Object();

	/**
	 * Accepts the large-file meta data files.
	 */
	public static class LargeFileMetaFileFilter implements FileFilter {

		public boolean accept(File file) {
			return file.isFile() && file.getName().toLowerCase().endsWith(META_FILE_EXTENSION);
		}
	}

}
