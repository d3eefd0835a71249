package nz.co.aldazo.hms2.connection.global;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.Signature;

import com.thoughtworks.xstream.XStream;

import net.zalnoren.IRequest;
import net.zalnoren.IResponse;
import net.zalnoren.smd.hlkapi.messaging.AbstractMessagingRequest;
import net.zalnoren.smd.hlkapi.messaging.CloseRequest;
import net.zalnoren.smd.hlkapi.messaging.HmsMessage;
import net.zalnoren.smd.hlkapi.messaging.OpenRequest;
import net.zalnoren.smd.hlkapi.messaging.SendMessageRequest;
import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.httpclient.HttpConnectionClient;
import nz.co.aldazo.hms2.httpclient.HttpResponse;

/**
 * Client of the HTTP messaging service (system setting "smd.url"): a session is opened with a request signed by
 * the user's signature key, messages are sent in it and it is closed. Requests and responses are XStream XML;
 * a response code other than 0 is a refusal.
 */
public class HttpMessagingClient {

	public static final String SMD_URL = "smd.url";

	private final UserProfile userProfile;

	private HttpConnectionClient client;

	public HttpMessagingClient(UserProfile userProfile) {
		this.userProfile = userProfile;
	}

	private IResponse post(IRequest request, String service) throws CommunicationException, ConnectionException {
		try {
			HttpResponse response = client.post(request, service);
			if (response.getStatusCode() != 200) {
				throw new ConnectionException("The messaging service answered " + service + " with HTTP " + response.getStatusCode(), null);
			}
			XStream xstream = new XStream();
			xstream.allowTypesByWildcard(new String[] { "net.zalnoren.**" });
			IResponse answer = (IResponse) xstream.fromXML(response.getContentStream());
			if (answer.getCode() != 0) {
				throw new CommunicationException("The messaging service refused " + service + ": " + answer.getMessage(), null);
			}
			return answer;
		} catch (IOException e) {
			throw new ConnectionException("Cannot reach the messaging service: " + e.getMessage(), e);
		} catch (nz.co.aldazo.hms2.httpclient.HttpException e) {
			throw new ConnectionException("Cannot reach the messaging service: " + e.getMessage(), e);
		}
	}

	private void session(AbstractMessagingRequest request) {
		request.setEdiAccount(userProfile.getMessaging().getMailbox());
		request.setSessionId(userProfile.getMessaging().getSessionID());
	}

	public void openConnection() throws CommunicationException, ConnectionException {
		String url = SystemProfile.getProfileSetting(SMD_URL);
		if (url == null || url.trim().length() == 0) {
			throw new ConnectionException("The system profile names no " + SMD_URL + ".", null);
		}
		client = HttpConnectionClient.getHttpConnectionClient(url.trim(), false, userProfile);
		OpenRequest open = new OpenRequest();
		open.setEdiAccount(userProfile.getMessaging().getMailbox());
		open.setSessionId(userProfile.getMessaging().getSessionID());
		open.setSignerAccount(userProfile.getMessaging().getMailbox());
		try {
			client.openConnection();
			PrivateKey key = userProfile.getGRAKeyManager().getSignatureKey(userProfile.getPassphrase());
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(key);
			signature.update(open.createSigningData());
			open.setSignature(signature.sign());
		} catch (Exception e) {
			throw new ConnectionException("Cannot open the messaging session of " + userProfile.getName() + ": " + e.getMessage(), e);
		}
		post(open, "open");
	}

	public void sendMessage(HmsMessage message) throws CommunicationException, ConnectionException {
		SendMessageRequest request = new SendMessageRequest();
		session(request);
		request.setMessage(message);
		post(request, "send-message");
	}

	/**
	 * Closes the session; a session the service no longer knows is closed all the same.
	 */
	public void closeConnection() {
		if (client == null) {
			return;
		}
		CloseRequest close = new CloseRequest();
		session(close);
		try {
			post(close, "close");
		} catch (Exception e) {
			if (Debug.isDebugMode(this)) {
				Debug.debug("Closing the messaging session failed", e);
			}
		} finally {
			client.closeConnection();
			client = null;
		}
	}
}
