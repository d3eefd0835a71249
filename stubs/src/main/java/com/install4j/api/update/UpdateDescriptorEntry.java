// Stand-in of the install4j runtime (not on Maven Central): only what the 001 scripts call.
package com.install4j.api.update;

import java.util.Locale;

/** One version offered by an update descriptor. */
public class UpdateDescriptorEntry {
	private final String newVersion;
	private final long fileSize;

	public UpdateDescriptorEntry(String newVersion, long fileSize) {
		this.newVersion = newVersion;
		this.fileSize = fileSize;
	}

	public String getNewVersion() {
		return newVersion;
	}

	public String getFileSizeVerbose() {
		if (fileSize >= 1024 * 1024)
			return String.format(Locale.ROOT, "%.1f MB", fileSize / (1024.0 * 1024));
		return fileSize >= 1024 ? fileSize / 1024 + " KB" : fileSize + " bytes";
	}
}
