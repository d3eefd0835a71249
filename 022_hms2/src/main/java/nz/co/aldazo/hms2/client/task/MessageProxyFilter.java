package nz.co.aldazo.hms2.client.task;

import java.io.File;
import java.io.FileFilter;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.messaging.AcknowledgementProxy;
import nz.co.aldazo.hms2.messaging.MessageStore;

/**
 * Accepts the files of a folder that hold a message, not an acknowledgement.
 */
public class MessageProxyFilter implements FileFilter {

	private final MessageStore messageStore;

	public MessageProxyFilter(MessageStore messageStore) {
		this.messageStore = messageStore;
	}

	public boolean accept(File file) {
		Object content = read(messageStore, file);
		return content != null && !(content instanceof AcknowledgementProxy);
	}

	/**
	 * The message proxy a file holds, or null when it holds none.
	 */
	static Object read(MessageStore messageStore, File file) {
		if (!file.isFile()) {
			return null;
		}
		try {
			Object content = FileUtils.deserialize(messageStore.retrieve(file.toURI().toURL()));
			return content instanceof nz.co.aldazo.hms2.messaging.MessageProxy ? content : null;
		} catch (Exception e) {
			return null;
		}
	}

}
