package nz.co.aldazo.hms2;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A log file of HMS (event, error, debug, update logs). Each entry is a date and a text. The direction says
 * where new entries go: DOWN appends them at the end, UP puts them at the top. A size backup moves the file
 * to "name.1" ... "name.n" when it grows past its size.
 */
public class Log {

	/** The date on its own line above the entry. */
	public static final String DEFAULT_BLOCK_DATE_FORMAT = "dd/MM/yyyy HH:mm:ss'\n'";

	/** The date in front of the entry on the same line. */
	public static final String DEFAULT_INLINE_DATE_FORMAT = "dd/MM/yyyy HH:mm:ss' '";

	public enum Direction {
		UP, DOWN
	}

	public static class SizeBackup {
		private final int size;

		private final int history;

		/**
		 * @param size the size in bytes past which the file is backed up, -1 for never
		 * @param history the number of backup files kept
		 */
		public SizeBackup(int size, int history) {
			this.size = size;
			this.history = history;
		}
	}

	private static Log defaultEventLog;

	private static Log defaultErrorLog;

	private static Log defaultDebugLog;

	private static Log defaultUpdateLog;

	private static Log defaultUpdateErrorLog;

	private final File file;

	private final List<LogEventListener> listeners = new ArrayList<LogEventListener>();

	private Direction direction = Direction.DOWN;

	private SizeBackup backup = new SizeBackup(-1, 0);

	private String dateFormat = DEFAULT_INLINE_DATE_FORMAT;

	private Log(File file) {
		this.file = file;
	}

	public static Log createLog(String path) {
		return createLog(FileUtils.getFixedPath(path));
	}

	public static Log createLog(File file) {
		return new Log(file);
	}

	private static Log defaultLog(String name) {
		return createLog(FileUtils.getFixedPath("logs" + File.separator + name));
	}

	public static synchronized Log getDefaultEventLog() {
		if (defaultEventLog == null) {
			defaultEventLog = defaultLog("event.log");
		}
		return defaultEventLog;
	}

	public static synchronized void setDefaultEventLog(Log log) {
		defaultEventLog = log;
	}

	public static synchronized Log getDefaultErrorLog() {
		if (defaultErrorLog == null) {
			defaultErrorLog = defaultLog("error.log");
		}
		return defaultErrorLog;
	}

	public static synchronized void setDefaultErrorLog(Log log) {
		defaultErrorLog = log;
	}

	/** The debug log; none (null) until one is set. */
	public static synchronized Log getDefaultDebugLog() {
		return defaultDebugLog;
	}

	public static synchronized void setDefaultDebugLog(Log log) {
		defaultDebugLog = log;
	}

	public static synchronized Log getDefaultUpdateLog() {
		if (defaultUpdateLog == null) {
			defaultUpdateLog = defaultLog("update.log");
		}
		return defaultUpdateLog;
	}

	public static synchronized void setDefaultUpdateLog(Log log) {
		defaultUpdateLog = log;
	}

	public static synchronized Log getDefaultUpdateErrorLog() {
		if (defaultUpdateErrorLog == null) {
			defaultUpdateErrorLog = defaultLog("updateerror.log");
		}
		return defaultUpdateErrorLog;
	}

	public static synchronized void setDefaultUpdateErrorLog(Log log) {
		defaultUpdateErrorLog = log;
	}

	public void addLogEventListener(LogEventListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public void removeLogEventListener(LogEventListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public void setBackup(SizeBackup backup) {
		this.backup = backup;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public void setLogDirection(Direction direction) {
		this.direction = direction;
	}

	public void log(String message) {
		write(message);
	}

	public void log(String message, Throwable t) {
		if (t == null) {
			write(message);
			return;
		}
		StringWriter trace = new StringWriter();
		t.printStackTrace(new PrintWriter(trace));
		write(message + "\n" + trace.toString().trim());
	}

	/**
	 * An entry with an error code, level and comment.
	 */
	public void log(String errorCode, Throwable t, String level, String comment) {
		log("[" + level + "] " + errorCode + (comment != null ? " " + comment : ""), t);
	}

	/**
	 * Puts the content of this log into the other log, as one block.
	 */
	public void insertTo(Log other) throws IOException {
		synchronized (this) {
			if (!file.isFile() || file.length() == 0) {
				return;
			}
			String content = org.apache.commons.io.FileUtils.readFileToString(file, "UTF-8");
			other.writeText(content.endsWith("\n") ? content : content + "\n");
		}
	}

	/**
	 * Ends this log: its file is removed.
	 */
	public synchronized void destroy() {
		file.delete();
	}

	private void write(String message) {
		String entry = new SimpleDateFormat(dateFormat).format(new Date()) + message + "\n";
		try {
			writeText(entry);
		} catch (IOException e) {
			org.apache.commons.logging.LogFactory.getLog(Log.class).error("Cannot write to the log " + file + ": " + message, e);
		}
		List<LogEventListener> copy;
		synchronized (listeners) {
			copy = new ArrayList<LogEventListener>(listeners);
		}
		for (LogEventListener listener : copy) {
			listener.onLog(this, message);
		}
	}

	private synchronized void writeText(String text) throws IOException {
		File directory = file.getAbsoluteFile().getParentFile();
		if (directory != null) {
			directory.mkdirs();
		}
		if (backup.size >= 0 && file.length() + text.length() > backup.size && file.exists()) {
			for (int i = backup.history; i >= 1; i--) {
				File from = i == 1 ? file : new File(file.getPath() + "." + (i - 1));
				File to = new File(file.getPath() + "." + i);
				to.delete();
				from.renameTo(to);
			}
			if (backup.history < 1) {
				file.delete();
			}
		}
		if (direction == Direction.DOWN || !file.exists()) {
			org.apache.commons.io.FileUtils.writeStringToFile(file, text, "UTF-8", true);
		} else {
			String old = org.apache.commons.io.FileUtils.readFileToString(file, "UTF-8");
			org.apache.commons.io.FileUtils.writeStringToFile(file, text + old, "UTF-8", false);
		}
	}
}
