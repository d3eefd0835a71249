package nz.co.aldazo.hms2.server;

/*
 * Base of the stand-in servers of the HMS desktop client (connection service, HTTP messaging, large files,
 * profile server) and of the forms servers (PMS, FDS, Quantum forms server):
 * an HTTP server of the JDK on 127.0.0.1 that hands each request to the subclass.
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public abstract class StubServer implements HttpHandler {

	private HttpServer server;

	/** Starts the server on the port (0: a free one) and gives the port. */
	public synchronized int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this);
		server.start();
		return server.getAddress().getPort();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			serve(exchange);
		} catch (RuntimeException e) {
			reply(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		} finally {
			exchange.close();
		}
	}

	protected abstract void serve(HttpExchange exchange) throws IOException;

	/** The last part of the request path. */
	protected static String operation(HttpExchange exchange) {
		String path = exchange.getRequestURI().getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}

	protected static byte[] body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** The form parameters of the query and of a URL-encoded body. */
	protected static Map<String, String> form(HttpExchange exchange, byte[] body) throws IOException {
		Map<String, String> parameters = new HashMap<String, String>();
		parse(exchange.getRequestURI().getRawQuery(), parameters);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			parse(new String(body, "ISO-8859-1"), parameters);
		}
		return parameters;
	}

	private static void parse(String text, Map<String, String> parameters) throws IOException {
		if (text == null || text.length() == 0) {
			return;
		}
		for (String pair : text.split("&")) {
			int equals = pair.indexOf('=');
			String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "ISO-8859-1");
			parameters.put(name, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "ISO-8859-1"));
		}
	}

	protected static void reply(HttpExchange exchange, int status, String contentType, byte[] content) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
		OutputStream out = exchange.getResponseBody();
		out.write(content);
		out.close();
	}
}
