package nz.co.aldazo.hms2.server;

/*
 * Stand-in for the profile server (GPS) that 022's GpsConnectionClientWrapper talks to for the account
 * migration: POST <url>/<operation> (migration-required, migrate, acknowledge) with form parameters, answered with
 * XStream XML; an error of the GPS is HTTP 409 "<code>:<message>". It keeps the accounts (password and the
 * profile items of a pending migration) and the acknowledgements; a migration stays pending until it is
 * acknowledged without error.
 * Start: java nz.co.aldazo.hms2.server.GpsServer <port> <mailbox>:<password>:<profile type>:<key>=<value> ...
 *        (then gps.url=http://127.0.0.1:<port>/gps in the system profile)
 */

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.thoughtworks.xstream.XStream;

import net.zalnoren.profile.model.ProfileItem;

public class GpsServer extends StubServer {

	private final Map<String, String> passwords = new HashMap<String, String>();

	private final Map<String, List<ProfileItem>> pending = new HashMap<String, List<ProfileItem>>();

	private final List<Map<String, String>> acknowledgements = new ArrayList<Map<String, String>>();

	private final XStream xstream = new XStream();

	/** Adds a profile item to the pending migration of the account. */
	public synchronized void addMigration(String mailbox, String password, ProfileItem item) {
		passwords.put(mailbox.toLowerCase(), password);
		List<ProfileItem> items = pending.get(mailbox.toLowerCase());
		if (items == null) {
			items = new ArrayList<ProfileItem>();
			pending.put(mailbox.toLowerCase(), items);
		}
		items.add(item);
	}

	public synchronized boolean isPending(String mailbox) {
		return pending.containsKey(mailbox.toLowerCase());
	}

	public synchronized List<Map<String, String>> getAcknowledgements() {
		return new ArrayList<Map<String, String>>(acknowledgements);
	}

	protected void serve(HttpExchange exchange) throws IOException {
		Map<String, String> request = form(exchange, body(exchange));
		String operation = operation(exchange);
		String mailbox = String.valueOf(request.get("mailbox")).toLowerCase();
		Object answer;
		synchronized (this) {
			if ("migration-required".equals(operation)) {
				answer = Boolean.valueOf(pending.containsKey(mailbox));
			} else if ("migrate".equals(operation)) {
				if (!pending.containsKey(mailbox)) {
					reply(exchange, 409, "text/plain", ("2:No migration for " + mailbox).getBytes("UTF-8"));
					return;
				}
				if (!passwords.get(mailbox).equals(request.get("password"))) {
					reply(exchange, 409, "text/plain", ("1:Wrong password of " + mailbox).getBytes("UTF-8"));
					return;
				}
				answer = new ArrayList<ProfileItem>(pending.get(mailbox));
			} else if ("acknowledge".equals(operation)) {
				acknowledgements.add(request);
				String errorCode = request.get("errorCode");
				if (errorCode == null || errorCode.length() == 0) {
					pending.remove(mailbox);
				}
				answer = Boolean.TRUE;
			} else {
				reply(exchange, 404, "text/plain", ("No operation " + operation).getBytes("UTF-8"));
				return;
			}
		}
		reply(exchange, 200, "text/xml; charset=UTF-8", xstream.toXML(answer).getBytes("UTF-8"));
	}

	public static void main(String[] args) throws Exception {
		GpsServer server = new GpsServer();
		for (int i = 1; i < args.length; i++) {
			String[] parts = args[i].split(":", 4);
			int equals = parts[3].indexOf('=');
			ProfileItem item = new ProfileItem();
			item.setProfileType(parts[2]);
			item.setKey(parts[3].substring(0, equals));
			item.setValue(parts[3].substring(equals + 1));
			server.addMigration(parts[0], parts[1], item);
		}
		int port = server.start(Integer.parseInt(args[0]));
		System.out.println("GPS on http://127.0.0.1:" + port + "/gps");
	}
}
