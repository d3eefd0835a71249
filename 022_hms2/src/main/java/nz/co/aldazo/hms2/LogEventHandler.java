package nz.co.aldazo.hms2;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the entries of the logs it listens to; they are handed on to the event log when the run
 * processes them.
 */
public class LogEventHandler implements LogEventListener {

	private static LogEventHandler instance;

	private final List<String> messages = new ArrayList<String>();

	public static synchronized void initialize() {
		if (instance == null) {
			instance = new LogEventHandler();
		}
	}

	public static synchronized LogEventHandler getInstance() {
		initialize();
		return instance;
	}

	public void onLog(Log log, String message) {
		if (log == Log.getDefaultEventLog()) {
			return;
		}
		synchronized (messages) {
			messages.add(message);
		}
	}

	/**
	 * Writes the collected entries to the event log and forgets them.
	 */
	public void processLogEventMessages() {
		List<String> copy;
		synchronized (messages) {
			copy = new ArrayList<String>(messages);
			messages.clear();
		}
		for (String message : copy) {
			Log.getDefaultEventLog().log(message);
		}
	}
}
