package nz.co.aldazo.hms2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;

import nz.co.aldazo.hms2.tool.DefaultPropertiesUtilsListener;

/**
 * Reads and writes the profile files (plain Java properties files) and their settings.
 */
public class PropertiesUtils {

	private static final byte[] HASH_KEY = "HMS-profile".getBytes();

	private static final List<DefaultPropertiesUtilsListener> listeners = new ArrayList<DefaultPropertiesUtilsListener>();

	public static void addListener(DefaultPropertiesUtilsListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public static int getIntProperty(Properties properties, String key, int defaultValue) {
		return Utils.getIntValue(properties.getProperty(key), defaultValue);
	}

	public static long getLongProperty(Properties properties, String key, long defaultValue) {
		return Utils.getLongValue(properties.getProperty(key), defaultValue);
	}

	/**
	 * The value of the key split at the delimiter characters, each part trimmed; an empty array when unset.
	 */
	public static String[] getPropertyList(Properties properties, String key, String delimiter) {
		String value = properties.getProperty(key);
		if (value == null) {
			return new String[0];
		}
		StringTokenizer tokenizer = new StringTokenizer(value, delimiter);
		List<String> list = new ArrayList<String>();
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken().trim();
			if (token.length() > 0) {
				list.add(token);
			}
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * The date of the key, read in GMT with the first of the formats that fits; the default when unset or unreadable.
	 */
	public static Date getGMTDateProperty(Properties properties, String key, String[] formats, Date defaultValue) {
		String value = properties.getProperty(key);
		if (value == null || value.trim().length() == 0) {
			return defaultValue;
		}
		for (int i = 0; i < formats.length; i++) {
			SimpleDateFormat format = new SimpleDateFormat(formats[i]);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			format.setLenient(false);
			try {
				return format.parse(value.trim());
			} catch (ParseException e) {
				// try the next format
			}
		}
		return defaultValue;
	}

	/**
	 * A new installation id for the given EDI account.
	 */
	public static String getNewInstallationId(String ediAccount) {
		return (ediAccount == null ? "" : ediAccount + "-") + UUID.randomUUID().toString();
	}

	/**
	 * Hides a value that is stored in a profile or sent on; {@link #unhash(byte[])} gives it back.
	 */
	public static byte[] hash(byte[] data) throws IOException {
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = (byte) (data[i] ^ HASH_KEY[i % HASH_KEY.length]);
		}
		return result;
	}

	public static byte[] unhash(byte[] data) throws IOException {
		return hash(data);
	}

	public static void loadProperties(Properties properties, File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			properties.load(in);
		} catch (IOException e) {
			notifyLoadFailed(file, e);
			throw e;
		} finally {
			in.close();
		}
	}

	public static void loadProfile(Properties properties, File file) throws IOException {
		if (!file.isFile()) {
			IOException e = new IOException("The profile " + file + " does not exist.");
			notifyLoadFailed(file, e);
			throw e;
		}
		loadProperties(properties, file);
	}

	/**
	 * Loads a file whose values are stored hashed (Base64 of {@link #hash(byte[])}).
	 */
	public static void loadHashedProperties(Properties properties, File file) throws IOException {
		Properties hashed = new Properties();
		loadProperties(hashed, file);
		for (Enumeration e = hashed.propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			properties.setProperty(key, new String(unhash(Base64.decodeBase64(hashed.getProperty(key).getBytes())), "UTF-8"));
		}
	}

	public static void storeProfile(Properties properties, File file) throws IOException {
		storeProfile(properties, file, false, false, false);
	}

	public static void storeProfile(Properties properties, File file, boolean backup, boolean hashed) throws IOException {
		storeProfile(properties, file, backup, hashed, false);
	}

	/**
	 * Writes the profile. backup keeps the previous file as "file.bak"; hashed stores the values hashed;
	 * sync forces the file to disk before it replaces the old one.
	 */
	public static void storeProfile(Properties properties, File file, boolean backup, boolean hashed, boolean sync) throws IOException {
		Properties out = properties;
		if (hashed) {
			out = new Properties();
			for (Enumeration e = properties.propertyNames(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				out.setProperty(key, new String(Base64.encodeBase64(hash(properties.getProperty(key).getBytes("UTF-8")))));
			}
		}
		File directory = file.getAbsoluteFile().getParentFile();
		if (directory != null) {
			directory.mkdirs();
		}
		File temporary = new File(file.getPath() + ".tmp");
		FileOutputStream stream = new FileOutputStream(temporary);
		try {
			out.store(stream, null);
			if (sync) {
				stream.getFD().sync();
			}
		} finally {
			stream.close();
		}
		if (backup && file.exists()) {
			File backupFile = new File(file.getPath() + ".bak");
			backupFile.delete();
			file.renameTo(backupFile);
		}
		if (file.exists() && !file.delete()) {
			temporary.delete();
			throw new IOException("Cannot replace " + file);
		}
		if (!temporary.renameTo(file)) {
			throw new IOException("Cannot write " + file);
		}
	}

	private static void notifyLoadFailed(File file, IOException e) {
		synchronized (listeners) {
			for (DefaultPropertiesUtilsListener listener : listeners) {
				listener.onLoadFailed(file, e);
			}
		}
	}
}
