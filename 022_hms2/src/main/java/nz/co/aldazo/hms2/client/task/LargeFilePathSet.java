package nz.co.aldazo.hms2.client.task;

import java.net.URL;

/**
 * The files of a received large file: its message proxy, the large file
 * itself and the file that marks it received.
 */
public class LargeFilePathSet {

	private final URL metaFilePath;

	private final URL largeFileURL;

	private final URL doneFilePath;

	public LargeFilePathSet(URL metaFilePath, URL largeFileURL, URL doneFilePath) {
		this.metaFilePath = metaFilePath;
		this.largeFileURL = largeFileURL;
		this.doneFilePath = doneFilePath;
	}

	public URL getMetaFilePath() {
		return metaFilePath;
	}

	public URL getLargeFileURL() {
		return largeFileURL;
	}

	public URL getDoneFilePath() {
		return doneFilePath;
	}

}
