package nz.co.aldazo.hms2.server;

/*
 * Stand-in for the large-file transfer server that 022's FileTransferClient talks to. A form POST with hms,
 * mailbox, password and product logs the account on (a session cookie) and answers a page whose form names the
 * upload path (action="..."); a multipart POST of "file" parts to that path stores the files and answers one
 * line "<name> <download URL>" per file; GET of a download URL sends the file, from the byte asked in a Range
 * header ("bytes=<from>-", 206); a form POST with action=commit removes the files that were downloaded to
 * their end. Refuses unknown accounts and wrong passwords (401) and uploads without a session (403).
 * Start: java nz.co.aldazo.hms2.server.LargeFileServer <port> <hms>:<mailbox>:<password> ...
 *        (the address is then http://127.0.0.1:<port>/lft)
 */

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

import com.sun.net.httpserver.HttpExchange;

public class LargeFileServer extends StubServer {

	/** A stored file: who sent it, its name and content, and whether it was downloaded to its end. */
	public static class StoredFile {
		public final String sender;
		public final String name;
		public final byte[] content;
		public boolean downloaded;

		StoredFile(String sender, String name, byte[] content) {
			this.sender = sender;
			this.name = name;
			this.content = content;
		}
	}

	private final Map<String, String> passwords = new HashMap<String, String>();

	private final Map<String, String> sessions = new HashMap<String, String>();

	private final Map<String, StoredFile> files = new HashMap<String, StoredFile>();

	private int port;

	public void addAccount(String hms, String mailbox, String password) {
		synchronized (this) {
			passwords.put(key(hms, mailbox), password);
		}
	}

	private static String key(String hms, String mailbox) {
		return String.valueOf(hms).toLowerCase() + "/" + String.valueOf(mailbox).toLowerCase();
	}

	public synchronized Map<String, StoredFile> getFiles() {
		return new HashMap<String, StoredFile>(files);
	}

	public synchronized int start(int port) throws IOException {
		this.port = super.start(port);
		return this.port;
	}

	protected void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if ("GET".equals(exchange.getRequestMethod())) {
			download(exchange, path.substring(path.lastIndexOf('/') + 1));
			return;
		}
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/")) {
			upload(exchange);
			return;
		}
		Map<String, String> form = form(exchange, body(exchange));
		String account = key(form.get("hms"), form.get("mailbox"));
		String password;
		synchronized (this) {
			password = passwords.get(account);
		}
		if (password == null || !password.equals(form.get("password"))) {
			reply(exchange, 401, "text/plain", ("Logon refused for " + account).getBytes("UTF-8"));
			return;
		}
		if ("commit".equals(form.get("action"))) {
			int removed = 0;
			synchronized (this) {
				for (String id : new ArrayList<String>(files.keySet())) {
					if (files.get(id).downloaded) {
						files.remove(id);
						removed++;
					}
				}
			}
			reply(exchange, 200, "text/plain", ("Committed " + removed).getBytes("UTF-8"));
			return;
		}
		String session = UUID.randomUUID().toString();
		synchronized (this) {
			sessions.put(session, account);
		}
		exchange.getResponseHeaders().add("Set-Cookie", "LFTSESSION=" + session + "; Path=/");
		reply(exchange, 200, "text/html", ("<html><body><form method=\"post\" enctype=\"multipart/form-data\" action=\"/lft/upload\">"
				+ "<input type=\"file\" name=\"file\"/></form></body></html>").getBytes("UTF-8"));
	}

	private void upload(final HttpExchange exchange) throws IOException {
		String account = null;
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookie != null) {
			for (String part : cookie.split(";")) {
				part = part.trim();
				if (part.startsWith("LFTSESSION=")) {
					synchronized (this) {
						account = sessions.get(part.substring("LFTSESSION=".length()));
					}
				}
			}
		}
		if (account == null) {
			reply(exchange, 403, "text/plain", "Not logged on".getBytes("UTF-8"));
			return;
		}
		final byte[] body = body(exchange);
		RequestContext request = new RequestContext() {
			public String getCharacterEncoding() {
				return "UTF-8";
			}

			public String getContentType() {
				return exchange.getRequestHeaders().getFirst("Content-Type");
			}

			public int getContentLength() {
				return body.length;
			}

			public InputStream getInputStream() {
				return new java.io.ByteArrayInputStream(body);
			}
		};
		StringBuilder answer = new StringBuilder();
		try {
			List<FileItem> items = new FileUpload(new DiskFileItemFactory()).parseRequest(request);
			for (FileItem item : items) {
				if (item.isFormField()) {
					continue;
				}
				String id = UUID.randomUUID().toString();
				synchronized (this) {
					files.put(id, new StoredFile(account, item.getName(), item.get()));
				}
				answer.append(item.getName()).append(' ').append("http://127.0.0.1:").append(port).append("/lft/download/").append(id).append('\n');
			}
		} catch (FileUploadException e) {
			reply(exchange, 400, "text/plain", String.valueOf(e).getBytes("UTF-8"));
			return;
		}
		reply(exchange, 200, "text/plain", answer.toString().getBytes("UTF-8"));
	}

	private void download(HttpExchange exchange, String id) throws IOException {
		StoredFile file;
		synchronized (this) {
			file = files.get(id);
		}
		if (file == null) {
			reply(exchange, 404, "text/plain", ("No file " + id).getBytes("UTF-8"));
			return;
		}
		int from = 0;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			from = Integer.parseInt(range.substring(6, range.indexOf('-')));
		}
		if (from > file.content.length) {
			reply(exchange, 416, "text/plain", "Range not satisfiable".getBytes("UTF-8"));
			return;
		}
		byte[] part = new byte[file.content.length - from];
		System.arraycopy(file.content, from, part, 0, part.length);
		if (from > 0) {
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.content.length - 1) + "/" + file.content.length);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(from > 0 ? 206 : 200, part.length == 0 ? -1 : part.length);
		exchange.getResponseBody().write(part);
		exchange.getResponseBody().close();
		synchronized (this) {
			file.downloaded = true;
		}
	}

	public static void main(String[] args) throws Exception {
		LargeFileServer server = new LargeFileServer();
		for (int i = 1; i < args.length; i++) {
			String[] parts = args[i].split(":", 3);
			server.addAccount(parts[0], parts[1], parts[2]);
		}
		int port = server.start(Integer.parseInt(args[0]));
		System.out.println("Large-file server on http://127.0.0.1:" + port + "/lft");
	}
}
