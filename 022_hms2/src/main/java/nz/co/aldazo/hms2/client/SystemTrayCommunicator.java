package nz.co.aldazo.hms2.client;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.Utils;

/**
 * Sends a command line to the system-tray process of the client, which
 * listens on a local port (system setting <code>systemtray.port</code>).
 */
public class SystemTrayCommunicator {

	private static final int DEFAULT_PORT = 43211;

	public static void sendCommand(String command) throws IOException {
		int port = Utils.getIntValue(SystemProfile.getProfileSetting("systemtray.port"), DEFAULT_PORT);
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
		try {
			Writer writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			writer.write(command + "\n");
			writer.flush();
		} finally {
			socket.close();
		}
	}

}
