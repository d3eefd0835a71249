package nz.co.aldazo.hms2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Response times of the Forms Director and the servers behind it, when the system setting
 * "fd.performance.log.enabled" is true; "fd.performance.log.paths" (comma list) names the request paths
 * that are timed. They are written to "logs/fdperformance.log" when processed.
 */
public class FDPerformanceLog {

	private static final FDPerformanceLog instance = new FDPerformanceLog();

	private final List<String> entries = new ArrayList<String>();

	private Log log;

	public static FDPerformanceLog getInstance() {
		return instance;
	}

	public boolean isLogEnabled() {
		return Utils.getBooleanValue(SystemProfile.getProfileSetting("fd.performance.log.enabled"), false);
	}

	public String[] getRequestPathIncludes() {
		return PropertiesUtils.getPropertyList(SystemProfile.getProfileSettings(new String[] { "fd.performance.log.paths" }),
				"fd.performance.log.paths", ",");
	}

	private static String time(Date date) {
		return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date);
	}

	private static long duration(Date start, Date end) {
		return start == null || end == null ? -1 : end.getTime() - start.getTime();
	}

	public synchronized void logFDResponseTime(String sessionId, String messageId, String mailbox, String serverName, String requestPath,
			Date start, Date end, String method, String requestSize, String responseSize, String responseCode) {
		entries.add("FD," + sessionId + "," + messageId + "," + mailbox + "," + serverName + "," + requestPath + "," + time(start) + ","
				+ time(end) + "," + duration(start, end) + "," + method + "," + requestSize + "," + responseSize + "," + responseCode);
	}

	public synchronized void logServerResponseTime(String sessionId, String messageId, String mailbox, String serverName, String requestPath,
			Date start, Date end, String responseCode) {
		entries.add("SERVER," + sessionId + "," + messageId + "," + mailbox + "," + serverName + "," + requestPath + "," + time(start) + ","
				+ time(end) + "," + duration(start, end) + "," + responseCode);
	}

	public synchronized void processLogMessages() {
		if (log == null) {
			log = Log.createLog("logs" + java.io.File.separator + "fdperformance.log");
		}
		for (String entry : entries) {
			log.log(entry);
		}
		entries.clear();
	}
}
