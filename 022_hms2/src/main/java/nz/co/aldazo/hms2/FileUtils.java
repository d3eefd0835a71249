package nz.co.aldazo.hms2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nz.co.aldazo.hms2.exception.ExceedMaxLengthRestrictedFileException;
import nz.co.aldazo.hms2.exception.RestrictedFileException;

/**
 * File helpers of HMS. Relative paths are taken from the HMS home (system property <code>hms.home</code>, else the
 * working folder).
 */
public class FileUtils {

	/**
	 * Refuses a file whose name ends with one of the restricted extensions (or names).
	 */
	public static void checkRestrictedFile(String filename, String[] restrictedFiles) throws RestrictedFileException {
		if (filename == null || restrictedFiles == null) {
			return;
		}
		String name = new File(filename).getName().toLowerCase();
		for (int i = 0; i < restrictedFiles.length; i++) {
			String restricted = restrictedFiles[i] == null ? "" : restrictedFiles[i].trim().toLowerCase();
			if (restricted.length() > 0 && name.endsWith(restricted)) {
				throw new RestrictedFileException("The file " + filename + " is restricted (" + restrictedFiles[i] + ").");
			}
		}
	}

	/**
	 * As {@link #checkRestrictedFile(String, String[])}, and refuses a name longer than maxLength.
	 */
	public static void checkRestrictedFile(String filename, String[] restrictedFiles, int maxLength) throws RestrictedFileException {
		if (filename != null && maxLength > 0 && new File(filename).getName().length() > maxLength) {
			throw new ExceedMaxLengthRestrictedFileException("The file name " + filename + " is longer than " + maxLength + " characters.");
		}
		checkRestrictedFile(filename, restrictedFiles);
	}

	public static File getFixedPath(String path) {
		File file = new File(path);
		if (file.isAbsolute()) {
			return file;
		}
		return new File(System.getProperty("hms.home", System.getProperty("user.dir")), path);
	}

	public static File getFixedPath(File parent, String path) {
		File file = new File(path);
		if (file.isAbsolute()) {
			return file;
		}
		return new File(parent.isAbsolute() ? parent : getFixedPath(parent.getPath()), path);
	}

	public static File getFixedPath(String parent, String path) {
		return getFixedPath(getFixedPath(parent), path);
	}

	public static File getFixedPath(String parent, File path) {
		return getFixedPath(getFixedPath(parent), path.getPath());
	}

	public static File getFixedPath(File parent, File path) {
		return getFixedPath(parent, path.getPath());
	}

	/**
	 * The file path of a file URL (still URL-encoded where the URL is).
	 */
	public static String getPath(URL url) {
		String path = url.getPath();
		if (url.getHost() != null && url.getHost().length() > 0) {
			path = "//" + url.getHost() + path;
		}
		return path;
	}

	public static File createTemporaryFile() {
		try {
			return File.createTempFile("hms", ".tmp");
		} catch (IOException e) {
			throw new IllegalStateException("Cannot create a temporary file: " + e.getMessage());
		}
	}

	public static File createUniqueFile(File directory, String filename) {
		return createUniqueFile(directory, filename, false);
	}

	/**
	 * A file of the given name in the directory that does not exist yet: "name.ext", then "name(1).ext", ...
	 * Without a name it is named after the time. When create is set the (empty) file is created.
	 */
	private static int unnamedFiles;

	public static File createUniqueFile(File directory, String filename, boolean create) {
		directory.mkdirs();
		if (filename == null) {
			filename = "hms" + System.currentTimeMillis() + "_" + (++unnamedFiles);
		}
		String base = filename;
		String extension = "";
		int dot = filename.lastIndexOf('.');
		if (dot > 0) {
			base = filename.substring(0, dot);
			extension = filename.substring(dot);
		}
		synchronized (FileUtils.class) {
			File file = new File(directory, filename);
			for (int i = 1; file.exists(); i++) {
				file = new File(directory, base + "(" + i + ")" + extension);
			}
			if (create) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					throw new IllegalStateException("Cannot create " + file + ": " + e.getMessage());
				}
			}
			return file;
		}
	}

	public static void copy(File source, File destination) throws IOException {
		org.apache.commons.io.FileUtils.copyFile(source, destination);
	}

	public static void delete(File file) throws IOException {
		if (file.isDirectory()) {
			org.apache.commons.io.FileUtils.deleteDirectory(file);
		} else if (file.exists() && !file.delete()) {
			throw new IOException("Cannot delete " + file);
		}
	}

	public static byte[] read(File file) throws IOException {
		return org.apache.commons.io.FileUtils.readFileToByteArray(file);
	}

	public static String readString(File file) throws IOException {
		return new String(read(file));
	}

	public static void write(byte[] data, File file) throws IOException {
		org.apache.commons.io.FileUtils.writeByteArrayToFile(file, data);
	}

	public static void transfer(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
		out.flush();
	}

	public static byte[] serialize(Serializable object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		out.close();
		return bytes.toByteArray();
	}

	public static void serialize(Serializable object, File file) throws IOException {
		write(serialize(object), file);
	}

	public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	public static Object deserialize(File file) throws IOException, ClassNotFoundException {
		return deserialize(read(file));
	}

	/**
	 * Inflates data compressed with {@link java.util.zip.Deflater}.
	 */
	public static byte[] decompress(byte[] data) throws DataFormatException, IOException {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2 + 16);
		byte[] buffer = new byte[8192];
		while (!inflater.finished()) {
			int n = inflater.inflate(buffer);
			if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
				throw new DataFormatException("The compressed data is incomplete.");
			}
			out.write(buffer, 0, n);
		}
		inflater.end();
		return out.toByteArray();
	}

	/**
	 * Zips the files of the list that exist; an empty array when there are none.
	 */
	public static byte[] zipAvailableFiles(List<File> files) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		int count = 0;
		for (File file : files) {
			if (file == null || !file.isFile()) {
				continue;
			}
			zip.putNextEntry(new ZipEntry(file.getName()));
			FileInputStream in = new FileInputStream(file);
			try {
				transfer(in, zip);
			} finally {
				in.close();
			}
			zip.closeEntry();
			count++;
		}
		zip.close();
		return count == 0 ? new byte[0] : bytes.toByteArray();
	}

}
