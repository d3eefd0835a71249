package nz.co.aldazo.hms2.server;

/*
 * Stand-in for the Global Connection Service (GCS) that 022's ConnectionClient talks to: POST
 * <url>/<operation> with the request bean as form parameters, answered with the response bean as XStream XML.
 * It keeps the open session of each mailbox, the closed sessions with their status and counts, the file
 * notifications, the certificates told and activated, a directory for lookups (mailbox, alias, lft) and the
 * messaging capabilities of the mailboxes (how each receives: interface, encryption, certificate).
 * Notifications of a mailbox that has no open session are refused ("not connected").
 * Start: java nz.co.aldazo.hms2.server.GcsServer <port> [<binding>:<address>=<value> ...]
 *        [capability:<mailbox>=<JMS|HTTP>:<HMS|XSP>:<service category>:<encryption certificate file> ...]
 *        (then gcs.url=http://127.0.0.1:<port>/gcs in the system profile)
 */

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.thoughtworks.xstream.XStream;

import nz.co.aldazo.hms2.connection.global.response.ConnectionServiceResponseImpl;
import nz.co.aldazo.hms2.connection.global.response.LookupMessagingCapabilityResponse;
import nz.co.aldazo.hms2.connection.global.response.MessagingCapability;
import nz.co.aldazo.hms2.connection.global.response.MessagingConstant;
import nz.co.aldazo.hms2.connection.global.response.LookupResponse;
import nz.co.aldazo.hms2.connection.global.response.ResponseType;

public class GcsServer extends StubServer {

	/** A session of a mailbox: its parameters as it opened, and as it closed. */
	public static class Session {
		public final String mailbox;
		public final String sessionID;
		public final Map<String, String> opened;
		public Map<String, String> closed;
		public final List<Map<String, String>> files = new ArrayList<Map<String, String>>();

		Session(String mailbox, String sessionID, Map<String, String> opened) {
			this.mailbox = mailbox;
			this.sessionID = sessionID;
			this.opened = opened;
		}

		public String getStatus() {
			return closed == null ? null : closed.get("status");
		}
	}

	private final Map<String, Session> open = new HashMap<String, Session>();

	private final List<Session> closed = new ArrayList<Session>();

	private final Map<String, String> directory = new HashMap<String, String>();

	private final Map<String, Set<String>> notActivated = new HashMap<String, Set<String>>();

	private final List<MessagingCapability> capabilities = new ArrayList<MessagingCapability>();

	private final XStream xstream = new XStream();

	public GcsServer() {
		xstream.alias("response", ConnectionServiceResponseImpl.class);
		xstream.alias("lookupResponse", LookupResponse.class);
		xstream.alias("capabilityResponse", LookupMessagingCapabilityResponse.class);
		xstream.alias("capability", MessagingCapability.class);
	}

	/** Tells how a mailbox receives messages (of the capability's service category, or all when it has none). */
	public synchronized void addCapability(MessagingCapability capability) {
		capabilities.add(capability);
	}

	/** Adds a directory entry: binding "mailbox", "alias" or "lft", the address looked up, its value. */
	public synchronized void bind(String binding, String address, String value) {
		directory.put(binding + ":" + address, value);
	}

	/** Holds a certificate (its serial number) of the mailbox as not activated. */
	public synchronized void addNotActivatedCertificate(String mailbox, String serialNumber) {
		set(notActivated, mailbox).add(serialNumber);
	}

	public synchronized List<Session> getClosedSessions() {
		return new ArrayList<Session>(closed);
	}

	private static Set<String> set(Map<String, Set<String>> map, String mailbox) {
		Set<String> set = map.get(mailbox.toLowerCase());
		if (set == null) {
			set = new HashSet<String>();
			map.put(mailbox.toLowerCase(), set);
		}
		return set;
	}

	protected void serve(HttpExchange exchange) throws IOException {
		Map<String, String> request = form(exchange, body(exchange));
		ConnectionServiceResponseImpl response;
		synchronized (this) {
			response = answer(operation(exchange), request);
		}
		reply(exchange, 200, "text/xml; charset=UTF-8", xstream.toXML(response).getBytes("UTF-8"));
	}

	private ConnectionServiceResponseImpl answer(String operation, Map<String, String> request) {
		String mailbox = request.get("mailbox");
		if (mailbox == null || mailbox.length() == 0) {
			return fail(ResponseType.INVALID_ARGUMENT, "No mailbox given");
		}
		String key = mailbox.toLowerCase();
		if ("lookup".equals(operation)) {
			LookupResponse lookup = new LookupResponse();
			String value = directory.get(request.get("bindingName") + ":" + request.get("lookupAddress"));
			lookup.setBindingValue(value);
			lookup.setResponseType(value == null ? ResponseType.FAIL : ResponseType.OKAY);
			if (value == null) {
				lookup.setErrorMessage("No " + request.get("bindingName") + " " + request.get("lookupAddress"));
			}
			return lookup;
		}
		if ("lookupcapability".equals(operation)) {
			LookupMessagingCapabilityResponse lookup = new LookupMessagingCapabilityResponse();
			String category = request.get("serviceCategory");
			for (MessagingCapability capability : capabilities) {
				if (capability.getMessagingAddress().equalsIgnoreCase(String.valueOf(request.get("lookupAddress")))
						&& (category == null || capability.getServiceCategory() == null || category.equals(capability.getServiceCategory()))) {
					lookup.getMessagingCapabilities().add(capability);
				}
			}
			lookup.setResponseType(ResponseType.OKAY);
			return lookup;
		}
		if ("connected".equals(operation)) {
			String sessionID = request.get("sessionID");
			if (sessionID == null || sessionID.length() == 0) {
				return fail(ResponseType.INVALID_ARGUMENT, "No session given for " + mailbox);
			}
			open.put(key, new Session(mailbox, sessionID, request));
			return ok();
		}
		Session session = open.get(key);
		if (session == null || !session.sessionID.equals(request.get("sessionID"))) {
			return fail(ResponseType.FAIL_CONNECTION_NOT_ESTABLISHED, "The mailbox " + mailbox + " is not connected");
		}
		if ("disconnected".equals(operation)) {
			session.closed = request;
			open.remove(key);
			closed.add(session);
		} else if ("filesent".equals(operation) || "filereceived".equals(operation) || "filedeprocessed".equals(operation)) {
			Map<String, String> file = new HashMap<String, String>(request);
			file.put("operation", operation);
			session.files.add(file);
		} else if ("certificates".equals(operation) || "migrationstart".equals(operation)) {
			session.files.add(Collections.singletonMap("operation", operation));
		} else if ("activatecertificate".equals(operation)) {
			set(notActivated, mailbox).remove(request.get("certificateSerialNumber"));
		} else if ("checkcertificates".equals(operation)) {
			if (!set(notActivated, mailbox).isEmpty()) {
				return fail(ResponseType.FAIL, "Certificates of " + mailbox + " are not activated: " + set(notActivated, mailbox));
			}
		} else {
			return fail(ResponseType.INVALID_ARGUMENT, "Unknown operation " + operation);
		}
		return ok();
	}

	private static ConnectionServiceResponseImpl ok() {
		ConnectionServiceResponseImpl response = new ConnectionServiceResponseImpl();
		response.setResponseType(ResponseType.OKAY);
		return response;
	}

	private static ConnectionServiceResponseImpl fail(ResponseType type, String message) {
		ConnectionServiceResponseImpl response = new ConnectionServiceResponseImpl();
		response.setResponseType(type);
		response.setErrorMessage(message);
		return response;
	}

	public static void main(String[] args) throws Exception {
		GcsServer server = new GcsServer();
		for (int i = 1; i < args.length; i++) {
			int colon = args[i].indexOf(':');
			int equals = args[i].indexOf('=', colon);
			String mailbox = args[i].substring(colon + 1, equals);
			if (!args[i].startsWith("capability:")) {
				server.bind(args[i].substring(0, colon), mailbox, args[i].substring(equals + 1));
				continue;
			}
			String[] how = args[i].substring(equals + 1).split(":", 4);
			InputStream in = new FileInputStream(how[3]);
			X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
			in.close();
			MessagingCapability capability = "JMS".equals(how[0]) ? MessagingCapability.makeJMSInstance(mailbox, how[2], certificate)
					: MessagingCapability.makeSMDInstance(mailbox, how[2], certificate);
			capability.setEncryptionInterface(MessagingConstant.EncryptionType.valueOf(how[1]));
			server.addCapability(capability);
		}
		int port = server.start(Integer.parseInt(args[0]));
		System.out.println("Global Connection Service on http://127.0.0.1:" + port + "/gcs");
	}
}
