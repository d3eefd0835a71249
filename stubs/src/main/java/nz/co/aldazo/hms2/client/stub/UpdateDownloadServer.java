/*
 * Stand-in for the update download site of the HMS client's updater: an HTTP
 * server on 127.0.0.1 that serves the files of a directory, honours a
 * "Range: bytes=N-" request (so a broken download resumes) and remembers the
 * ranges it was asked for.
 */
package nz.co.aldazo.hms2.client.stub;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UpdateDownloadServer {

	private final HttpServer server;

	private final File directory;

	private final List<String> ranges = Collections.synchronizedList(new LinkedList<String>());

	public UpdateDownloadServer(File directory, int port) throws IOException {
		this.directory = directory;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::serve);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * The Range headers of the requests served, in order ("" for none).
	 */
	public List<String> getRanges() {
		return ranges;
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			File file = new File(directory, exchange.getRequestURI().getPath().substring(1));
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] content = Files.readAllBytes(file.toPath());
			String range = exchange.getRequestHeaders().getFirst("Range");
			ranges.add(range == null ? "" : range);
			int from = 0;
			if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
				from = Integer.parseInt(range.substring(6, range.length() - 1));
			}
			exchange.getResponseHeaders().add("Last-Modified", "Thu, 01 Jan 2026 00:00:00 GMT");
			if (from > 0) {
				exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
			}
			exchange.sendResponseHeaders(from > 0 ? 206 : 200, content.length - from);
			OutputStream out = exchange.getResponseBody();
			out.write(content, from, content.length - from);
			out.close();
		} finally {
			exchange.close();
		}
	}

	/**
	 * Serve a directory: <code>UpdateDownloadServer directory port</code>.
	 */
	public static void main(String[] args) throws IOException {
		UpdateDownloadServer server = new UpdateDownloadServer(new File(args[0]), Integer.parseInt(args[1]));
		server.start();
		System.out.println("Serving " + args[0] + " on http://127.0.0.1:" + server.getPort() + "/");
	}

}
