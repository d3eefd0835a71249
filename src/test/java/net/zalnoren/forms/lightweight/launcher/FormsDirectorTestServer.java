package net.zalnoren.forms.lightweight.launcher;

import net.zalnoren.forms.lightweight.stub.FdsServer;
import nz.co.aldazo.hms2.client.stub.UpdateDownloadServer;
import nz.co.zalnoren.hmsonline.config.OnlineProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Starts the Forms Director once per test run through its launcher, on a free port of 127.0.0.1, from a
 * copy of the shipped Forms Director path, with the HMS home of the HMS Online test server (user alice.test).
 * The FDS stand-in binds the form web application "forms" to a forms server serving the files of a folder, and
 * PMS callback URLs must be on the white-list http://127.0.0.1.
 */
public final class FormsDirectorTestServer {

	private static int port;
	private static File base;
	private static FdsServer fds;
	private static File formsServerFolder;

	private FormsDirectorTestServer() {
	}

	public static synchronized int start() throws Exception {
		// one HMS home per test run: the one of the HMS Online test server (set again on each call)
		nz.co.zalnoren.hmsonline.startup.TestServer.start();
		if (port == 0) {
			File work = Files.createTempDirectory("formsdirector").toFile();
			base = new File(work, "formsdirector");
			File hmsHome = nz.co.zalnoren.hmsonline.startup.TestServer.getHmsHome();
			FileUtils.copyDirectory(new File(FormsDirectorTestServer.class.getResource("/formsdirector/conf/formsdirector.properties")
			        .toURI()).getParentFile().getParentFile(), base);
			int freePort;
			ServerSocket socket = new ServerSocket(0);
			try {
				freePort = socket.getLocalPort();
			} finally {
				socket.close();
			}
			File settingsFile = new File(base, "conf/formsdirector.properties");
			Properties settings = new Properties();
			InputStream in = new FileInputStream(settingsFile);
			settings.load(in);
			in.close();
			settings.setProperty("formsdirector.port", String.valueOf(freePort));
			// sessions end after 3 idle seconds
			settings.setProperty("scavengePeriod", "500");
			settings.setProperty("maxIdleTimeout", "3000");
			// uploads up to 20000 bytes, 30000 bytes a session
			settings.setProperty("maxFileUploadSize", "20000");
			settings.setProperty("maxTotalCacheSize", "30000");
			OutputStream out = new FileOutputStream(settingsFile);
			settings.store(out, null);
			out.close();
			// session and error logs go to the FDS stand-in of the HMS Online settings
			fds = new FdsServer();
			OnlineProfile.getInstance().setProfileSetting("fds.url", "http://127.0.0.1:" + fds.start(0) + "/fds");
			formsServerFolder = new File(work, "formsserver");
			UpdateDownloadServer formsServer = new UpdateDownloadServer(formsServerFolder, 0);
			formsServer.start();
			fds.addBinding("forms", "http://127.0.0.1:" + formsServer.getPort() + "/app");
			OnlineProfile.getInstance().setProfileSetting("formsdirector.callback.whitelisting.enabled", "true");
			OnlineProfile.getInstance().setProfileSetting("formsdirector.callback.whitelist", "http://127.0.0.1");
			FormsDirectorLauncher.start(base.getPath(), hmsHome.getPath());
			port = freePort;
		}
		return port;
	}

	public static FdsServer getFds() {
		return fds;
	}

	/** @return the folder whose app/ sub-folder the forms server serves as the form web application. */
	public static File getFormsServerFolder() {
		return formsServerFolder;
	}

	public static File getBase() {
		return base;
	}

	public static String url(String path) throws Exception {
		return "http://127.0.0.1:" + start() + path;
	}

	/** @return the status, the body and the Set-Cookie header of the request. */
	public static String[] send(String method, String path, String cookie, String contentType, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url(path)).openConnection();
		connection.setRequestMethod(method);
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		int status = connection.getResponseCode();
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		String text = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
		return new String[] { String.valueOf(status), text, connection.getHeaderField("Set-Cookie") };
	}
}
