package nz.co.aldazo.hms2.client.messagetracker;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

import nz.co.aldazo.hms2.Log;

/**
 * The list of locked messages of a process folder, kept in the file
 * "lockedmessages.lst" of that folder, one "name|last change time" a line.
 */
public class LockedMessageFileHandler {

	private static final String FILENAME = "lockedmessages.lst";

	private final File file;

	private final Set<LockedMessage> messages = new LinkedHashSet<LockedMessage>();

	public LockedMessageFileHandler(File processDirectory) {
		file = new File(processDirectory, FILENAME);
		if (file.isFile()) {
			try {
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					int bar = line.lastIndexOf('|');
					if (bar > 0) {
						messages.add(new LockedMessage(line.substring(0, bar), Long.parseLong(line.substring(bar + 1))));
					}
				}
			} catch (IOException | NumberFormatException e) {
				Log.getDefaultErrorLog().log("Could not read the locked message list " + file, e);
			}
		}
	}

	public boolean isMessageOnTheList(LockedMessage message) {
		return messages.contains(message);
	}

	public void addMessageToLockedList(LockedMessage message) {
		messages.add(message);
	}

	public void removeMessageFromLockedList(LockedMessage message) {
		messages.remove(message);
	}

	public void saveMessageList() {
		try {
			if (messages.isEmpty()) {
				Files.deleteIfExists(file.toPath());
				return;
			}
			StringBuilder text = new StringBuilder();
			for (LockedMessage message : messages) {
				text.append(message).append('\n');
			}
			Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Log.getDefaultErrorLog().log("Could not store the locked message list " + file, e);
		}
	}

}
