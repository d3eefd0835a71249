package nz.co.aldazo.hms2.server;

/*
 * Stand-in for the profile-upload web service that 022's ProfileUploader calls (SOAP through JAX-WS RI): it
 * unpacks the Base64 zip of profiles of each mailbox and keeps the files; data that is no zip is refused.
 * Start: java nz.co.aldazo.hms2.server.ProfileUploadServer <port>
 *        (then profileloader.url=http://127.0.0.1:<port>/profileloader in the system profile)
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

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import nz.co.aldazo.hms2.profileloaderws.ProfileUploader;

@WebService(endpointInterface = "nz.co.aldazo.hms2.profileloaderws.ProfileUploader$ProfileLoader", targetNamespace = ProfileUploader.NAMESPACE,
		serviceName = "ProfileLoaderService", portName = "ProfileLoaderPort")
public class ProfileUploadServer implements ProfileUploader.ProfileLoader {

	private final Map<String, Map<String, byte[]>> uploads = new HashMap<String, Map<String, byte[]>>();

	private Endpoint endpoint;

	public String uploadProfiles(String mailbox, String profiles) {
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		try {
			ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(profiles)));
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				files.put(entry.getName(), out.toByteArray());
			}
		} catch (IOException | IllegalArgumentException e) {
			throw new IllegalArgumentException("The profiles of " + mailbox + " are no zip: " + e.getMessage());
		}
		if (files.isEmpty()) {
			throw new IllegalArgumentException("The profiles of " + mailbox + " are no zip");
		}
		synchronized (uploads) {
			uploads.put(mailbox.toLowerCase(), files);
		}
		return "Stored " + files.size() + " profile files of " + mailbox;
	}

	/** The files last uploaded for the mailbox, by name. */
	public Map<String, byte[]> getUpload(String mailbox) {
		synchronized (uploads) {
			return uploads.get(mailbox.toLowerCase());
		}
	}

	/** Publishes the service on the port and gives its address. */
	public String start(int port) {
		String address = "http://127.0.0.1:" + port + "/profileloader";
		endpoint = Endpoint.publish(address, this);
		return address;
	}

	public void stop() {
		endpoint.stop();
	}

	public static void main(String[] args) {
		System.out.println("Profile-upload web service on " + new ProfileUploadServer().start(Integer.parseInt(args[0])));
	}
}
