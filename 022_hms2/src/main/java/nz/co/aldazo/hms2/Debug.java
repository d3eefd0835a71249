package nz.co.aldazo.hms2;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Debug output of the HMS classes, through commons-logging (category <code>nz.co.aldazo.hms2.Debug</code>).
 */
public class Debug {

	private static final Log LOG = LogFactory.getLog(Debug.class);

	/**
	 * Whether debug output is wanted for the given object (or class).
	 */
	public static boolean isDebugMode(Object source) {
		Class c = source instanceof Class ? (Class) source : source != null ? source.getClass() : Debug.class;
		return LOG.isDebugEnabled() || LogFactory.getLog(c).isDebugEnabled();
	}

	public static void debug(String message) {
		LOG.debug(message);
		write(message, null);
	}

	public static void debug(String message, Throwable t) {
		LOG.debug(message, t);
		write(message, t);
	}

	private static void write(String message, Throwable t) {
		nz.co.aldazo.hms2.Log log = nz.co.aldazo.hms2.Log.getDefaultDebugLog();
		if (log != null) {
			if (t == null) {
				log.log(message);
			} else {
				log.log(message, t);
			}
		}
	}
}
