package nz.co.aldazo.hms2.server;

/*
 * Stand-in for the profile loader service that 022's ProfileUploader posts to: a form POST with the mailbox
 * and its profiles (a Base64 zip); it unpacks and keeps the files of each mailbox and answers how many it
 * stored. Data that is no zip is refused (HTTP 400).
 * Start: java nz.co.aldazo.hms2.server.ProfileUploadServer <port>
 *        (then profileupload.url=http://127.0.0.1:<port>/profileloader in the system profile)
 */

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.sun.net.httpserver.HttpExchange;

public class ProfileUploadServer extends StubServer {

	private final Map<String, Map<String, byte[]>> uploads = new HashMap<String, Map<String, byte[]>>();

	/** The files last uploaded for the mailbox, by name. */
	public synchronized Map<String, byte[]> getUpload(String mailbox) {
		return uploads.get(mailbox.toLowerCase());
	}

	protected void serve(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(exchange, body(exchange));
		String mailbox = form.get("mailbox");
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		try {
			ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(String.valueOf(form.get("profiles")))));
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				files.put(entry.getName(), out.toByteArray());
			}
		} catch (IOException | IllegalArgumentException e) {
			files.clear();
		}
		if (mailbox == null || files.isEmpty()) {
			reply(exchange, 400, "text/plain", ("No zip of profiles for " + mailbox).getBytes("UTF-8"));
			return;
		}
		synchronized (this) {
			uploads.put(mailbox.toLowerCase(), files);
		}
		reply(exchange, 200, "text/plain", ("Stored " + files.size() + " profile files of " + mailbox).getBytes("UTF-8"));
	}

	public static void main(String[] args) throws Exception {
		int port = new ProfileUploadServer().start(Integer.parseInt(args[0]));
		System.out.println("Profile loader service on http://127.0.0.1:" + port + "/profileloader");
	}
}
