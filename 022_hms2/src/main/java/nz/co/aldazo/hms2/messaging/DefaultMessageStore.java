package nz.co.aldazo.hms2.messaging;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.MessageStoreException;
import nz.co.aldazo.hms2.exception.MessageStoreWriteException;

/**
 * The message store on the file system: each message is a file, each folder a directory.
 */
public class DefaultMessageStore implements MessageStore {

	/**
	 * Files that could not be removed after they were handled, with their checksum, so they are not handled
	 * twice and are removed later.
	 */
	public static class RemovalRegister {

		private static final Map<String, String> register = new HashMap<String, String>();

		public static synchronized void add(String path, String checksum) {
			register.put(path, checksum);
		}

		public static synchronized boolean contains(String path, String checksum) {
			return checksum != null && checksum.equals(register.get(path));
		}

		public static synchronized boolean containsPath(String path) {
			return register.containsKey(path);
		}

		public static synchronized void remove(String path, String checksum) {
			if (contains(path, checksum)) {
				register.remove(path);
			}
		}
	}

	protected UserProfile userProfile;

	public DefaultMessageStore(UserProfile userProfile) {
		this.userProfile = userProfile;
	}

	public UserProfile getUserProfile() {
		return userProfile;
	}

	public URL convertToURL(String path) throws MalformedURLException {
		if (path.startsWith("file:") || path.startsWith("http:")) {
			return new URL(path);
		}
		return FileUtils.getFixedPath(path).toURI().toURL();
	}

	public URL convertToURL(String folder, String name) throws MalformedURLException {
		return new File(toFile(convertToURL(folder)), name).toURI().toURL();
	}

	public long getSize(URL message) throws MessageStoreException {
		File file = toFile(message);
		if (!file.isFile()) {
			throw new MessageStoreException("The message " + file + " does not exist.");
		}
		return file.length();
	}

	public URL[] list(URL folder) throws MessageStoreException {
		return list(folder, null);
	}

	public URL[] list(URL folder, FileFilter filter) throws MessageStoreException {
		File directory = toFile(folder);
		if (!directory.isDirectory()) {
			throw new MessageStoreException("The folder " + directory + " does not exist.");
		}
		File[] files = directory.listFiles();
		if (files == null) {
			throw new MessageStoreException("Cannot list the folder " + directory);
		}
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				int byTime = Long.compare(a.lastModified(), b.lastModified());
				return byTime != 0 ? byTime : a.getName().compareTo(b.getName());
			}
		});
		java.util.List<URL> urls = new java.util.ArrayList<URL>();
		try {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile() && (filter == null || filter.accept(files[i]))) {
					urls.add(files[i].toURI().toURL());
				}
			}
		} catch (MalformedURLException e) {
			throw new MessageStoreException("Cannot list the folder " + directory, e);
		}
		return urls.toArray(new URL[urls.size()]);
	}

	public URL move(URL message, URL destination) throws MessageStoreException {
		try {
			return moveTo(message, destination).toURI().toURL();
		} catch (MalformedURLException e) {
			throw new MessageStoreException("Cannot move " + message + " to " + destination, e);
		}
	}

	/**
	 * Moves the file into the folder (under a free name) or to the file named by the destination.
	 */
	public static File moveTo(URL message, URL destination) throws MessageStoreException {
		File source = toFile(message);
		File target = toFile(destination);
		if (target.isDirectory()) {
			target = FileUtils.createUniqueFile(target, source.getName());
		} else if (target.getParentFile() != null) {
			target.getParentFile().mkdirs();
		}
		if (!source.renameTo(target)) {
			try {
				FileUtils.copy(source, target);
			} catch (IOException e) {
				throw new MessageStoreWriteException("Cannot move " + source + " to " + target, e);
			}
			if (!source.delete()) {
				throw new MessageStoreWriteException("Cannot remove " + source + " after copying it to " + target, null);
			}
		}
		return target;
	}

	public void remove(URL message) throws MessageStoreException {
		File file = toFile(message);
		if (file.exists() && !file.delete()) {
			throw new MessageStoreWriteException("Cannot remove the message " + file, null);
		}
	}

	public byte[] retrieve(URL message) throws MessageStoreException {
		try {
			return FileUtils.read(toFile(message));
		} catch (IOException e) {
			throw new MessageStoreException("Cannot read the message " + message, e);
		}
	}

	public URL store(byte[] content, URL destination) throws MessageStoreException {
		File target = toFile(destination);
		if (target.isDirectory()) {
			target = FileUtils.createUniqueFile(target, System.currentTimeMillis() + ".msg", true);
		}
		try {
			FileUtils.write(content, target);
			return target.toURI().toURL();
		} catch (IOException e) {
			throw new MessageStoreWriteException("Cannot write the message " + target, e);
		}
	}

	public void store(MessageProxy proxy, URL destination) throws MessageStoreException {
		try {
			store(FileUtils.serialize(proxy), destination);
		} catch (IOException e) {
			throw new MessageStoreWriteException("Cannot serialize the message " + proxy.getMessageID(), e);
		}
	}

	private static File toFile(URL url) {
		try {
			return new File(URLDecoder.decode(url.getPath(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return new File(url.getPath());
		}
	}
}
