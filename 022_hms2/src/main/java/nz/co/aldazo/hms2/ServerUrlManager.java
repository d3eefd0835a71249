package nz.co.aldazo.hms2;

import nz.co.aldazo.hms2.exception.ConnectionException;

/**
 * The server addresses a run uses: the connection service ("gcs.url") and the profile server ("gps.url") of
 * the system profile, fixed for the run when it starts.
 */
public class ServerUrlManager {

	private static String gpsUrl;

	/**
	 * Takes the server addresses for the run; fails when the connection service has none.
	 */
	public static synchronized void setCurrentServerUrlSet() throws ConnectionException {
		String gcs = SystemProfile.getProfileSetting("gcs.url");
		if (gcs == null || gcs.trim().length() == 0) {
			throw new ConnectionException("The system profile names no gcs.url.", null);
		}
		gpsUrl = SystemProfile.getProfileSetting("gps.url");
	}

	public static synchronized void unsetCurrentServerUrlSet() {
		gpsUrl = null;
	}

	public static synchronized String getGpsUriStr() {
		return gpsUrl != null ? gpsUrl : SystemProfile.getProfileSetting("gps.url");
	}
}
