package nz.co.aldazo.hms2.client.ipc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.client.Client;
import nz.co.aldazo.hms2.client.standard.StandardClient;

/**
 * Keeps one client running per installation: the first client listens on a
 * local port (system setting <code>ipc.port</code>); a client started later
 * cannot listen there and hands its commands to the first one instead: log a
 * user on, or run now.
 */
public class InterProcessCommunicator {

	private static final int DEFAULT_PORT = 43210;

	private static final String LOGON = "logon";

	private static final String RUN = "run";

	private static ServerSocket server;

	private static int getPort() {
		return Utils.getIntValue(SystemProfile.getProfileSetting("ipc.port"), DEFAULT_PORT);
	}

	/**
	 * Listen for the commands of later clients.
	 * 
	 * @throws IOException when another client listens already
	 */
	public static synchronized void startServer() throws IOException {
		if (server != null) {
			return;
		}
		server = new ServerSocket(getPort(), 5, InetAddress.getLoopbackAddress());
		Thread thread = new Thread("inter-process communicator") {
			public void run() {
				while (!server.isClosed()) {
					try {
						Socket socket = server.accept();
						try {
							BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
							handle(reader.readLine(), reader.readLine(), reader.readLine());
						} finally {
							socket.close();
						}
					} catch (Exception e) {
						if (!server.isClosed()) {
							Log.getDefaultErrorLog().log("Could not take a command from another client", e);
						}
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/** Stop listening, so that a client started next (HMS restarted after an update) listens itself. */
	public static synchronized void stopServer() {
		if (server != null) {
			try {
				server.close();
			} catch (IOException e) {
				Log.getDefaultErrorLog().log("Could not stop listening for other clients", e);
			}
			server = null;
		}
	}

	private static void handle(String command, String name, String passphrase) {
		if (LOGON.equals(command)) {
			UserProfile profile = SystemProfile.getUserProfileByName(name);
			if (profile != null && profile.getGRAKeyManager().isValidSignaturePassphrase(passphrase.toCharArray())) {
				profile.setPassphrase(passphrase.toCharArray());
				profile.setActive(true);
			}
		} else if (RUN.equals(command)) {
			final Object application = SystemProfile.getApplication();
			if (application instanceof StandardClient) {
				new Thread("run on request") {
					public void run() {
						((StandardClient) application).performBatchOperation(Client.Operation.PERFORM_BATCH_PROCESSING);
					}
				}.start();
			}
		}
	}

	private static void send(String command, String name, String passphrase) throws IOException {
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), getPort());
		try {
			Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			writer.write(command + "\n" + name + "\n" + passphrase + "\n");
			writer.flush();
		} finally {
			socket.close();
		}
	}

	public static void sendLogOnUserCommand(UserProfile profile, String passphrase) throws IOException {
		send(LOGON, profile.getName(), passphrase);
	}

	public static void sendRunClientCommand() throws IOException {
		send(RUN, "", "");
	}

}
