package nz.co.aldazo.hms2;

/**
 * Told of each entry written to a log it listens to.
 */
public interface LogEventListener {

	void onLog(Log log, String message);
}
