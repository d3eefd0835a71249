package net.zalnoren.common.io;

import java.io.File;
import java.io.IOException;

/**
 * Reads and writes whole files; commons-io does the work.
 */
public class FileUtils {

	public static byte[] read(File file) throws IOException {
		return org.apache.commons.io.FileUtils.readFileToByteArray(file);
	}

	public static void write(byte[] data, File file) throws IOException {
		org.apache.commons.io.FileUtils.writeByteArrayToFile(file, data, false);
	}

	public static void append(byte[] data, File file) throws IOException {
		org.apache.commons.io.FileUtils.writeByteArrayToFile(file, data, true);
	}
}
