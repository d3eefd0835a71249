package nz.co.aldazo.hms2.largefile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import nz.co.aldazo.hms2.connection.global.GcsConnectionTest;
import nz.co.aldazo.hms2.httpclient.HttpResponse;
import nz.co.aldazo.hms2.server.LargeFileServer;

public class FileTransferClientTest {

	@TempDir
	Path home;

	private final LargeFileServer server = new LargeFileServer();

	@AfterEach
	void stop() {
		server.stop();
	}

	@Test
	void aLargeFileIsUploadedDownloadedAgainAfterABreakAndCommitted() throws Exception {
		GcsConnectionTest.alice(home);
		String url = "http://127.0.0.1:" + server.start(0) + "/lft";
		server.addAccount("hms1", "alice.edi", "a-secret");
		byte[] content = new byte[200000];
		new Random(7).nextBytes(content);
		File file = home.resolve("scan.pdf").toFile();
		Files.write(file.toPath(), content);

		FileTransferClient sender = new FileTransferClient();
		assertEquals(401, sender.login(url, "hms1", "alice.edi", "wrong", "1.0.0").getStatusCode());
		sender.closeConnection();
		sender = new FileTransferClient();
		HttpResponse uploaded = sender.easySend(url, "hms1", "alice.edi", "a-secret", "1.0.0", new File[] { file });
		sender.closeConnection();
		assertEquals(200, uploaded.getStatusCode());
		String downloadUrl = uploaded.getContent().trim().split(" ")[1];

		// the first download breaks off after its first bytes, the second goes on from there
		File target = home.resolve("scan.dat").toFile();
		final FileTransferClient receiver = new FileTransferClient();
		receiver.addFileTranProgressingListener(event -> receiver.setCancelDownloading(true));
		receiver.downloadFile(downloadUrl, target);
		receiver.closeConnection();
		assertTrue(target.length() > 0 && target.length() < content.length, "broken off at " + target.length());
		FileTransferClient resumer = new FileTransferClient();
		resumer.downloadFile(downloadUrl, target);
		resumer.closeConnection();
		assertArrayEquals(content, Files.readAllBytes(target.toPath()));

		FileTransferClient committer = new FileTransferClient();
		assertEquals(200, committer.commitDownload(url, "hms1", "alice.edi", "a-secret", "1.0.0").getStatusCode());
		committer.closeConnection();
		assertEquals(0, server.getFiles().size());
	}

	@Test
	void aServerThatIgnoresTheRangeSendsTheWholeFileInPlaceOfThePart() throws Exception {
		GcsConnectionTest.alice(home);
		byte[] content = "the whole content of the file".getBytes("UTF-8");
		HttpServer whole = wholeFileSite(content, content.length);
		try {
			File target = home.resolve("whole.dat").toFile();
			Files.write(target.toPath(), "the whole".getBytes("UTF-8"));
			FileTransferClient receiver = new FileTransferClient();
			receiver.downloadFile("http://127.0.0.1:" + whole.getAddress().getPort() + "/whole.dat", target);
			receiver.closeConnection();
			assertArrayEquals(content, Files.readAllBytes(target.toPath()));
		} finally {
			whole.stop(0);
		}
	}

	/**
	 * A site that ignores the Range header and answers 200 with the whole content, sending the length given
	 * (0: none, the content chunked).
	 */
	public static HttpServer wholeFileSite(byte[] content, long length) throws Exception {
		HttpServer whole = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		whole.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, length);
			exchange.getResponseBody().write(content);
			exchange.close();
		});
		whole.start();
		return whole;
	}
}
