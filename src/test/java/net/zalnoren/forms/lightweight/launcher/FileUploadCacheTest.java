package net.zalnoren.forms.lightweight.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.zalnoren.forms.lightweight.stub.PmsServer;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

/**
 * The file-upload cache of a Forms Director session keeps the files it is sent within the file and
 * session limits of the settings (20000 bytes a file, 30000 bytes a session in the test).
 */
class FileUploadCacheTest {

	private static String cookie;

	private static String upload(String fileName, int size) throws Exception {
		String boundary = "----fd" + System.nanoTime();
		HttpURLConnection connection = (HttpURLConnection) new URL(FormsDirectorTestServer.url("/FileUpload/")).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		connection.setRequestProperty("Cookie", cookie);
		char[] content = new char[size];
		Arrays.fill(content, 'x');
		OutputStream out = connection.getOutputStream();
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"nextFormAction\"\r\n\r\nnext\r\n--" + boundary
		        + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
		        + "\"\r\nContent-Type: text/plain\r\n\r\n" + new String(content) + "\r\n--" + boundary + "--\r\n")
		        .getBytes(StandardCharsets.UTF_8));
		out.close();
		assertEquals(200, connection.getResponseCode());
		return IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
	}

	@Test
	void uploadsAreCachedWithinTheLimits() throws Exception {
		// the form session starts with the PMS call that sets the session cookie
		PmsServer pms = new PmsServer();
		pms.addSession("K3", new PmsServer.FormSession("alice.test", "secret123", "bob.test", "<form/>"));
		String callback = "http://127.0.0.1:" + pms.start(0) + "/pms";
		try {
			String[] started = FormsDirectorTestServer.send("POST", "/FormSession/?user=alice.test&password=secret123&callback=" + callback,
			        null, "text/xml; charset=utf-8", "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			                + "<soapenv:Body><pms:getFormXML xmlns:pms=\"" + PmsServer.PMS_NAMESPACE
			                + "\"><sessionKey>K3</sessionKey></pms:getFormXML></soapenv:Body></soapenv:Envelope>");
			cookie = started[2].split(";")[0];
		} finally {
			pms.stop();
		}

		String first = upload("a.txt", 15000);
		assertTrue(first.contains("<name>a.txt</name>"), first);
		assertTrue(first.contains("<size>15000</size>"), first);
		assertTrue(first.contains("name=\"nextFormAction\" value=\"next\""), first);

		String tooLarge = upload("b.txt", 25000);
		assertFalse(tooLarge.contains("<name>b.txt</name>"), tooLarge);
		assertTrue(tooLarge.contains("File b.txt is too large (24 KB, maximum 19 KB)"), tooLarge);

		String full = upload("c.txt", 16000);
		assertFalse(full.contains("<name>c.txt</name>"), full);
		assertTrue(full.contains("The cache (maximum 29 KB) is full"), full);
	}
}
