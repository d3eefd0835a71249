package nz.co.aldazo.hms2;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * The network connection of the host. HMS here runs on a host whose network is up (no dial-up line to open):
 * opening and closing mark the connection in use; it is really connected when a network interface is up.
 */
public class NetworkConnectionManager {

	private static boolean connected;

	private static boolean cancelled;

	public static synchronized void openConnection() throws SocketException {
		cancelled = false;
		if (!isReallyConnected()) {
			throw new SocketException("No network interface is up.");
		}
		connected = true;
	}

	public static synchronized void closeConnection() {
		connected = false;
	}

	public static synchronized boolean isConnected() {
		return connected;
	}

	public static boolean isReallyConnected() {
		try {
			for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements();) {
				if (e.nextElement().isUp()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// no interface can be read
		}
		return false;
	}

	/** Stops an open that is under way. */
	public static synchronized void cancelConnectionOperation() {
		cancelled = true;
		connected = false;
	}
}
