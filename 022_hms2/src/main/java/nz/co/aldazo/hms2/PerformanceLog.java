package nz.co.aldazo.hms2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Response times of the servers HMS calls, when the system setting "performance.log.enabled" is true. The times
 * of a session are kept and written to "logs/performance.log" when the session is logged or the messages are
 * processed.
 */
public class PerformanceLog {

	private static final PerformanceLog instance = new PerformanceLog();

	private final List<String> session = new ArrayList<String>();

	private Log log;

	public static PerformanceLog getInstance() {
		return instance;
	}

	public boolean isLogEnabled() {
		return Utils.getBooleanValue(SystemProfile.getProfileSetting("performance.log.enabled"), false);
	}

	/** Starts the times of a new session. */
	public synchronized void initSessionPerformanceLog() {
		session.clear();
		if (log == null) {
			log = Log.createLog("logs" + java.io.File.separator + "performance.log");
		}
	}

	public synchronized void logServerResponseTime(String user, String result, String request, Date start, Date end, String statusCode) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		session.add(user + "," + result + "," + request + "," + format.format(start) + "," + format.format(end) + ","
				+ (end.getTime() - start.getTime()) + "," + statusCode);
	}

	/** Writes the times of the session to the performance log. */
	public synchronized void logSession() {
		processLogMessages();
	}

	public synchronized void processLogMessages() {
		if (log == null) {
			log = Log.createLog("logs" + java.io.File.separator + "performance.log");
		}
		for (String entry : session) {
			log.log(entry);
		}
		session.clear();
	}
}
