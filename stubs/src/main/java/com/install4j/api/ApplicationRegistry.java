// Stand-in of the install4j runtime (not on Maven Central): only what the 001 scripts call.
package com.install4j.api;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Finds the application installed in a directory: the stand-in keeps its id in
 * the file .install4j/application.id of the installation directory.
 */
public class ApplicationRegistry {

	public static ApplicationInfo getApplicationInfoByDir(File dir) throws IOException {
		File idFile = new File(dir, ".install4j/application.id");
		return idFile.isFile() ? new ApplicationInfo(new String(Files.readAllBytes(idFile.toPath())).trim()) : null;
	}

	public static class ApplicationInfo {
		private final String id;

		ApplicationInfo(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
