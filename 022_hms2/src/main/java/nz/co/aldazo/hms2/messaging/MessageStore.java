package nz.co.aldazo.hms2.messaging;

import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.MessageStoreException;

/**
 * Where the messages of a user profile are kept: folders of message files, named by URLs.
 */
public interface MessageStore {

	UserProfile getUserProfile();

	/** The URL of a folder or file path (relative paths are taken from the HMS home). */
	URL convertToURL(String path) throws MalformedURLException;

	/** The URL of the file of that name in the folder. */
	URL convertToURL(String folder, String name) throws MalformedURLException;

	long getSize(URL message) throws MessageStoreException;

	/** The messages in the folder, oldest first. */
	URL[] list(URL folder) throws MessageStoreException;

	URL[] list(URL folder, FileFilter filter) throws MessageStoreException;

	/** Moves the message into the folder (or to the file) and gives its new URL. */
	URL move(URL message, URL destination) throws MessageStoreException;

	void remove(URL message) throws MessageStoreException;

	byte[] retrieve(URL message) throws MessageStoreException;

	/**
	 * Stores the content at the file, or under a new name when the URL is a folder, and gives its URL.
	 */
	URL store(byte[] content, URL destination) throws MessageStoreException;

	/** Stores the serialized message at the file, or under a new name when the URL is a folder. */
	void store(MessageProxy proxy, URL destination) throws MessageStoreException;
}
