package nz.co.aldazo.hms2.connection.global;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.zip.GZIPInputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import net.zalnoren.common.http.HttpClientProxy;
import net.zalnoren.smd.hlkapi.common.CommonServiceConstant;
import net.zalnoren.smd.hlkapi.common.CompressableRequestEntity;
import net.zalnoren.smd.hlkapi.common.ResponseServiceImpl;
import net.zalnoren.smd.hlkapi.messaging.AbstractMessagingRequest;
import net.zalnoren.smd.hlkapi.messaging.CloseRequest;
import net.zalnoren.smd.hlkapi.messaging.GetMessageRequest;
import net.zalnoren.smd.hlkapi.messaging.GetMessageResponse;
import net.zalnoren.smd.hlkapi.messaging.GetMsgCountRequest;
import net.zalnoren.smd.hlkapi.messaging.GetMsgCountResponse;
import net.zalnoren.smd.hlkapi.messaging.HmsMessage;
import net.zalnoren.smd.hlkapi.messaging.HmsTransportResponse;
import net.zalnoren.smd.hlkapi.messaging.MessagingResponseCodeConstants;
import net.zalnoren.smd.hlkapi.messaging.OpenRequest;
import net.zalnoren.smd.hlkapi.messaging.RemoveMessageRequest;
import net.zalnoren.smd.hlkapi.messaging.SendMessageRequest;
import net.zalnoren.smd.hlkapi.messaging.SendTransportResponseRequest;
import net.zalnoren.util.Utils;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.messaging.IMessaging;
import nz.co.aldazo.hms2.messaging.Messaging;

import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Client of the HTTP messaging service (the SMD messaging server) for the mailbox of a user profile. Each call
 * POSTs a 017 request as gzip-compressed JAXB XML to "&lt;httpmessaging.url&gt;/smdmsg/&lt;operation&gt;" (user
 * profile setting "httpmessaging.url"); the answer is the 017 response as XML. The open request is signed
 * with the user's signature key. A service that can't be reached gives a {@link CommunicationException}.
 */
public class HttpMessagingClient {

	public static final String URL = "httpmessaging.url";

	private static JAXBContext context;

	private final UserProfile userProfile;

	private HttpClientProxy httpClientProxy;

	public HttpMessagingClient(UserProfile userProfile) {
		this.userProfile = userProfile;
	}

	private static synchronized JAXBContext context() throws JAXBException {
		if (context == null) {
			context = JAXBContext.newInstance(OpenRequest.class, SendMessageRequest.class, SendTransportResponseRequest.class,
					GetMsgCountRequest.class, GetMessageRequest.class, RemoveMessageRequest.class, CloseRequest.class,
					ResponseServiceImpl.class, GetMsgCountResponse.class, GetMessageResponse.class, HmsTransportResponse.class);
		}
		return context;
	}

	private String sessionId() {
		IMessaging messaging = userProfile.getMessaging();
		if (messaging.getSessionID() == null) {
			messaging.setSessionID(Messaging.createSessionID());
		}
		return messaging.getSessionID();
	}

	private <T extends AbstractMessagingRequest> T request(T request) {
		request.setEdiAccount(userProfile.getMessaging().getMailbox());
		request.setSessionId(sessionId());
		return request;
	}

	public void openConnection() throws ConnectionException, CommunicationException {
		String url = userProfile.getProfileSetting(URL);
		if (url == null || url.trim().length() == 0) {
			throw new ConnectionException("The profile " + userProfile.getName() + " names no " + URL, null);
		}
		OpenRequest request = new OpenRequest();
		request.setEdiAccount(userProfile.getMessaging().getMailbox());
		request.setSessionId(sessionId());
		request.setSignerAccount(userProfile.getMessaging().getMailbox());
		try {
			httpClientProxy = new HttpClientProxy();
			httpClientProxy.setUrl(url.trim());
			Utils.sign(request, userProfile.getGRAKeyManager().getSignatureKey(userProfile.getPassphrase()));
		} catch (Exception e) {
			httpClientProxy = null;
			throw new ConnectionException("Cannot open the HTTP messaging connection of " + userProfile.getName() + ": " + e.getMessage(), e);
		}
		try {
			call(CommonServiceConstant.CONTEXT_MESSAGING_OPEN, request);
		} catch (ConnectionException e) {
			httpClientProxy = null;
			throw e;
		} catch (CommunicationException e) {
			httpClientProxy = null;
			throw e;
		}
	}

	public void closeConnection() {
		if (httpClientProxy == null) {
			return;
		}
		try {
			call(CommonServiceConstant.CONTEXT_MESSAGING_CLOSE, request(new CloseRequest()));
		} catch (Exception e) {
			// the session ends either way
		} finally {
			httpClientProxy.stop();
			httpClientProxy = null;
		}
	}

	/** Sends the message; a transport response (acknowledgement) goes as such. */
	public void sendMessage(HmsMessage message) throws ConnectionException, CommunicationException {
		if (message instanceof HmsTransportResponse) {
			SendTransportResponseRequest request = request(new SendTransportResponseRequest());
			request.setResponse((HmsTransportResponse) message);
			call(CommonServiceConstant.CONTEXT_MESSAGING_SENDRESPONSE, request);
		} else {
			SendMessageRequest request = request(new SendMessageRequest());
			request.setMessage(message);
			call(CommonServiceConstant.CONTEXT_MESSAGING_SENDMESSAGE, request);
		}
	}

	/** The number of messages waiting in the mailbox. */
	public int getMessageCount() throws ConnectionException, CommunicationException {
		return ((GetMsgCountResponse) call(CommonServiceConstant.CONTEXT_MESSAGING_MSGCOUNT, request(new GetMsgCountRequest()))).getMsgCount();
	}

	/** The waiting message at the index (0 first). */
	public HmsMessage getMessage(int index) throws ConnectionException, CommunicationException {
		GetMessageRequest request = request(new GetMessageRequest());
		request.setMsgIndex(index);
		return ((GetMessageResponse) call(CommonServiceConstant.CONTEXT_MESSAGING_GETMESSAGE, request)).getHttpMessage();
	}

	/** Removes the waiting message at the index, once it is stored. */
	public void removeMessage(int index) throws ConnectionException, CommunicationException {
		RemoveMessageRequest request = request(new RemoveMessageRequest());
		request.setMsgIndex(index);
		call(CommonServiceConstant.CONTEXT_MESSAGING_REMOVEMESSAGE, request);
	}

	private ResponseServiceImpl call(String operation, Object request) throws ConnectionException, CommunicationException {
		if (httpClientProxy == null) {
			throw new ConnectionException("The HTTP messaging connection of " + userProfile.getName() + " is not open", null);
		}
		PostMethod post = new PostMethod(httpClientProxy.getUrl("/" + CommonServiceConstant.CONTEXT_SMD_MESSAGINGSERVER + "/" + operation));
		try {
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			context().createMarshaller().marshal(request, xml);
			post.setRequestEntity(new CompressableRequestEntity(xml, xml.size(), "application/xml", true));
			post.setRequestHeader(CommonServiceConstant.HEADER_ENTITY_CONTENT_ENCODING, CommonServiceConstant.GZIP);
			post.setRequestHeader(CommonServiceConstant.HEADER_CLIENT_ACCEPT_ENCODING, CommonServiceConstant.GZIP);
			int status = httpClientProxy.executeMethod(post);
			if (status != 200) {
				throw new CommunicationException("The HTTP messaging service answered " + operation + " with HTTP " + status, null);
			}
			InputStream in = post.getResponseBodyAsStream();
			if (post.getResponseHeader(CommonServiceConstant.HEADER_ENTITY_CONTENT_ENCODING) != null) {
				in = new GZIPInputStream(in);
			}
			ResponseServiceImpl response = (ResponseServiceImpl) context().createUnmarshaller().unmarshal(in);
			if (response.getCode() != MessagingResponseCodeConstants.SUCCESS) {
				throw new ConnectionException("The HTTP messaging service refused " + operation + " (" + response.getCode() + "): "
						+ response.getMessage(), null);
			}
			return response;
		} catch (IOException e) {
			throw new CommunicationException("Cannot reach the HTTP messaging service: " + e.getMessage(), e);
		} catch (GeneralSecurityException e) {
			throw new CommunicationException("Cannot reach the HTTP messaging service: " + e.getMessage(), e);
		} catch (JAXBException e) {
			throw new ConnectionException("The HTTP messaging service gave an unreadable answer to " + operation + ": " + e.getMessage(), e);
		} finally {
			post.releaseConnection();
		}
	}
}
