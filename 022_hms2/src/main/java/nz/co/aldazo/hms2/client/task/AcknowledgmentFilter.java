package nz.co.aldazo.hms2.client.task;

import java.io.File;
import java.io.FileFilter;

import nz.co.aldazo.hms2.messaging.AcknowledgementProxy;
import nz.co.aldazo.hms2.messaging.MessageStore;

/**
 * Accepts the files of a folder that hold an acknowledgement.
 */
public class AcknowledgmentFilter implements FileFilter {

	private final MessageStore messageStore;

	public AcknowledgmentFilter(MessageStore messageStore) {
		this.messageStore = messageStore;
	}

	public boolean accept(File file) {
		return MessageProxyFilter.read(messageStore, file) instanceof AcknowledgementProxy;
	}

}
