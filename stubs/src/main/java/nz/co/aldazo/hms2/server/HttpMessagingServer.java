package nz.co.aldazo.hms2.server;

/*
 * Stand-in for the HTTP messaging service (SMD messaging server) that 022's HttpMessagingClient talks to:
 * POST <url>/<service> (open, send-message, get-message-count, get-message, remove-message, close) with a 017
 * request as XStream XML, answered with a 017 response the same way. It keeps
 * the mailboxes (messages and acknowledgements waiting for their recipient) and the open sessions; it
 * opens a session only for an account whose certificate it holds and whose signed open request verifies.
 * Start: java nz.co.aldazo.hms2.server.HttpMessagingServer <port> <account>=<X.509 certificate file> ...
 *        (then smd.url=http://127.0.0.1:<port>/smd in the system profile)
 */

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;


import com.sun.net.httpserver.HttpExchange;
import com.thoughtworks.xstream.XStream;

import net.zalnoren.smd.hlkapi.common.ResponseServiceImpl;
import net.zalnoren.smd.hlkapi.messaging.AbstractMessagingRequest;
import net.zalnoren.smd.hlkapi.messaging.GetMessageRequest;
import net.zalnoren.smd.hlkapi.messaging.GetMessageResponse;
import net.zalnoren.smd.hlkapi.messaging.GetMsgCountRequest;
import net.zalnoren.smd.hlkapi.messaging.GetMsgCountResponse;
import net.zalnoren.smd.hlkapi.messaging.HmsMessage;
import net.zalnoren.smd.hlkapi.messaging.Message;
import net.zalnoren.smd.hlkapi.messaging.MessagingResponseCodeConstants;
import net.zalnoren.smd.hlkapi.messaging.OpenRequest;
import net.zalnoren.smd.hlkapi.messaging.RemoveMessageRequest;
import net.zalnoren.smd.hlkapi.messaging.SendMessageRequest;
import net.zalnoren.util.Utils;

public class HttpMessagingServer extends StubServer {

	private final XStream xstream = new XStream();

	private final Map<String, X509Certificate> accounts = new HashMap<String, X509Certificate>();

	private final Set<String> sessions = new HashSet<String>();

	private final Map<String, List<HmsMessage>> mailboxes = new HashMap<String, List<HmsMessage>>();

	public HttpMessagingServer() {
		xstream.allowTypesByWildcard(new String[] { "net.zalnoren.**" });
	}

	/** Lets the account open sessions with requests signed by the key of the certificate. */
	public synchronized void addAccount(String account, X509Certificate certificate) {
		accounts.put(account.toLowerCase(), certificate);
	}

	/** The messages waiting in the mailbox. */
	public synchronized List<HmsMessage> getMailbox(String account) {
		return mailbox(account);
	}

	private List<HmsMessage> mailbox(String account) {
		List<HmsMessage> list = mailboxes.get(account.toLowerCase());
		if (list == null) {
			list = new ArrayList<HmsMessage>();
			mailboxes.put(account.toLowerCase(), list);
		}
		return list;
	}

	protected void serve(HttpExchange exchange) throws IOException {
		ResponseServiceImpl response;
		try {
			Object request = xstream.fromXML(new ByteArrayInputStream(body(exchange)));
			synchronized (this) {
				response = answer(request);
			}
		} catch (RuntimeException e) {
			reply(exchange, 400, "text/plain", String.valueOf(e).getBytes("UTF-8"));
			return;
		}
		reply(exchange, 200, "text/xml; charset=UTF-8", xstream.toXML(response).getBytes("UTF-8"));
	}

	private ResponseServiceImpl answer(Object request) {
		AbstractMessagingRequest messagingRequest = null;
		if (request instanceof OpenRequest) {
			OpenRequest open = (OpenRequest) request;
			X509Certificate certificate = accounts.get(String.valueOf(open.getSignerAccount()).toLowerCase());
			if (certificate == null || !open.getSignerAccount().equalsIgnoreCase(open.getEdiAccount()) || !verifies(open, certificate)) {
				return response(new ResponseServiceImpl(), MessagingResponseCodeConstants.AUTHENTICATION_FAILED,
						"The account " + open.getEdiAccount() + " can't be authenticated");
			}
			sessions.add(open.getEdiAccount().toLowerCase() + " " + open.getSessionId());
			return response(new ResponseServiceImpl(), MessagingResponseCodeConstants.SUCCESS, "opened");
		}
		messagingRequest = (AbstractMessagingRequest) request;
		String account = String.valueOf(messagingRequest.getEdiAccount()).toLowerCase();
		if (!sessions.contains(account + " " + messagingRequest.getSessionId())) {
			return response(new ResponseServiceImpl(), MessagingResponseCodeConstants.UNAUTHORISED, "No open session of " + account);
		}
		List<HmsMessage> mailbox = mailbox(account);
		if (request instanceof SendMessageRequest) {
			HmsMessage message = ((SendMessageRequest) request).getMessage();
			String recipient = message == null ? null : (String) message.getProperty(Message.PROPERTY_RECIPIENT);
			if (recipient == null) {
				return response(new ResponseServiceImpl(), MessagingResponseCodeConstants.BAD_REQUEST, "No recipient");
			}
			mailbox(recipient).add(message);
			return response(new ResponseServiceImpl(), MessagingResponseCodeConstants.SUCCESS, "sent");
		}
		if (request instanceof GetMsgCountRequest) {
			GetMsgCountResponse count = new GetMsgCountResponse();
			count.setMsgCount(mailbox.size());
			return response(count, MessagingResponseCodeConstants.SUCCESS, null);
		}
		if (request instanceof GetMessageRequest || request instanceof RemoveMessageRequest) {
			int index = request instanceof GetMessageRequest ? ((GetMessageRequest) request).getMsgIndex() : ((RemoveMessageRequest) request).getMsgIndex();
			if (index < 0 || index >= mailbox.size()) {
				return response(new ResponseServiceImpl(), MessagingResponseCodeConstants.BAD_REQUEST, "No message " + index);
			}
			if (request instanceof RemoveMessageRequest) {
				mailbox.remove(index);
				return response(new ResponseServiceImpl(), MessagingResponseCodeConstants.SUCCESS, "removed");
			}
			GetMessageResponse get = new GetMessageResponse();
			get.setHttpMessage(mailbox.get(index));
			return response(get, MessagingResponseCodeConstants.SUCCESS, null);
		}
		sessions.remove(account + " " + messagingRequest.getSessionId());
		return response(new ResponseServiceImpl(), MessagingResponseCodeConstants.SUCCESS, "closed");
	}

	private static boolean verifies(OpenRequest request, X509Certificate certificate) {
		try {
			Signature verifier = Signature.getInstance(Utils.SIGNATURE_ALGORITHM);
			verifier.initVerify(certificate.getPublicKey());
			verifier.update(request.createSigningData());
			return request.getSignature() != null && verifier.verify(request.getSignature());
		} catch (Exception e) {
			return false;
		}
	}

	private static ResponseServiceImpl response(ResponseServiceImpl response, int code, String message) {
		response.setCode(code);
		response.setMessage(message);
		return response;
	}

	public static void main(String[] args) throws Exception {
		HttpMessagingServer server = new HttpMessagingServer();
		for (int i = 1; i < args.length; i++) {
			int equals = args[i].indexOf('=');
			InputStream in = new FileInputStream(args[i].substring(equals + 1));
			try {
				server.addAccount(args[i].substring(0, equals), (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
			} finally {
				in.close();
			}
		}
		int port = server.start(Integer.parseInt(args[0]));
		System.out.println("HTTP messaging service on http://127.0.0.1:" + port);
	}
}
