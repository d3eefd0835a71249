package nz.co.aldazo.hms2.client.task;

import java.net.URL;

import net.zalnoren.IRequest;
import net.zalnoren.IResponse;
import net.zalnoren.smd.hlkapi.messaging.AbstractMessagingRequest;
import net.zalnoren.smd.hlkapi.messaging.GetMessageRequest;
import net.zalnoren.smd.hlkapi.messaging.GetMessageResponse;
import net.zalnoren.smd.hlkapi.messaging.GetMsgCountRequest;
import net.zalnoren.smd.hlkapi.messaging.GetMsgCountResponse;
import net.zalnoren.smd.hlkapi.messaging.HmsMessage;
import net.zalnoren.smd.hlkapi.messaging.RemoveMessageRequest;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.client.standard.StandardClient;
import nz.co.aldazo.hms2.connection.global.HttpMessagingClient;
import nz.co.aldazo.hms2.connection.global.response.MessagingConstant;
import nz.co.aldazo.hms2.httpclient.HttpConnectionClient;
import nz.co.aldazo.hms2.httpclient.HttpResponse;
import nz.co.aldazo.hms2.messaging.AcknowledgementProxy;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageStore;

import com.thoughtworks.xstream.XStream;

/**
 * Receives the messages waiting on the HTTP messaging service for the active
 * profiles that receive over HTTP: counts them, takes each into the receive
 * folder as a message proxy marked as HTTP, and removes it from the service.
 */
public class HttpReceiveTask extends AbstractTask {

	private boolean communicationFailed;

	boolean isCommunicationFailed() {
		return communicationFailed;
	}

	@Override
	public void perform() {
		setCancelled(false);
		setState(0);
		communicationFailed = false;
		int taskId = userInterface.showTask("Receiving messages over HTTP");
		for (UserProfile userProfile : getActiveUserProfiles()) {
			if (isCancelled()) {
				break;
			}
			if (!userProfile.getMessageSpecManager().isHttpReceiveTaskEnabled()) {
				continue;
			}
			HttpMessagingClient messagingClient = new HttpMessagingClient(userProfile);
			try {
				messagingClient.openConnection();
				int count = receive(userProfile);
				userInterface.showText(count + " message(s) received over HTTP for " + userProfile.getName());
				getConfiguration().getEventLog().log(count + " message(s) received over HTTP for " + userProfile.getName());
			} catch (Exception e) {
				communicationFailed = true;
				getConnectionManager().setHttpReceiveErrorOccurred(userProfile, true);
				getConfiguration().getErrorLog().log("HMS " + StandardClient.version + ": could not receive the HTTP messages of "
					+ userProfile.getName(), e);
				userInterface.showWarning("Could not receive the HTTP messages of " + userProfile.getName());
			} finally {
				try {
					messagingClient.closeConnection();
				} catch (Exception e) {
					// the session ends with the server
				}
			}
		}
		userInterface.updateTask(taskId, !communicationFailed && !isCancelled());
		setState(isCancelled() ? 3 : communicationFailed ? 2 : 1);
	}

	private int receive(UserProfile userProfile) throws Exception {
		HttpConnectionClient client = HttpConnectionClient.getHttpConnectionClient(
			SystemProfile.getProfileSetting(HttpMessagingClient.SMD_URL).trim(), false, userProfile);
		MessageStore messageStore = userProfile.getMessageStore();
		URL receiveDirectory = messageStore.convertToURL(userProfile.getMessageSpecManager().getReceiveDirectory());
		int count = ((GetMsgCountResponse) post(client, userProfile, new GetMsgCountRequest(), "get-message-count")).getMsgCount();
		for (int i = 0; i < count && !isCancelled(); i++) {
			GetMessageRequest get = new GetMessageRequest();
			get.setMsgIndex(0);
			HmsMessage message = ((GetMessageResponse) post(client, userProfile, get, "get-message")).getHttpMessage();
			MessageProxy proxy = toMessageProxy(message);
			messageStore.store(FileUtils.serialize(proxy), messageStore.convertToURL(receiveDirectory.toString(), MessageProxy.createMessageID()));
			RemoveMessageRequest remove = new RemoveMessageRequest();
			remove.setMsgIndex(0);
			post(client, userProfile, remove, "remove-message");
		}
		return count;
	}

	private IResponse post(HttpConnectionClient client, UserProfile userProfile, AbstractMessagingRequest request, String service)
		throws Exception {
		request.setEdiAccount(userProfile.getMessaging().getMailbox());
		request.setSessionId(userProfile.getMessaging().getSessionID());
		HttpResponse response = client.post((IRequest) request, service);
		if (response.getStatusCode() != 200) {
			throw new IllegalStateException("The messaging service answered " + service + " with HTTP " + response.getStatusCode());
		}
		XStream xstream = new XStream();
		xstream.allowTypesByWildcard(new String[] { "net.zalnoren.**" });
		IResponse answer = (IResponse) xstream.fromXML(response.getContentStream());
		if (answer.getCode() != 0) {
			throw new IllegalStateException("The messaging service refused " + service + ": " + answer.getMessage());
		}
		return answer;
	}

	private static String text(HmsMessage message, String name) {
		Object value = message.getProperty(name);
		return value == null ? null : value.toString();
	}

	private static MessageProxy toMessageProxy(HmsMessage message) {
		String acknowledgementType = text(message, "acknowledgementType");
		MessageProxy proxy;
		if (acknowledgementType != null) {
			AcknowledgementProxy acknowledgement = new AcknowledgementProxy();
			acknowledgement.setAcknowledgementType(Utils.getIntValue(acknowledgementType, 0));
			proxy = acknowledgement;
		} else {
			proxy = new MessageProxy();
			proxy.setMessagingInterface(MessagingConstant.MessagingType.HTTP.toString());
		}
		proxy.setContent(message.getContent());
		proxy.setMessageID(text(message, "messageId"));
		proxy.setSender(text(message, "sender"));
		proxy.setRecipient(text(message, "recipient"));
		proxy.setApplicationType(text(message, "applicationType"));
		proxy.setFilename(text(message, "filename"));
		proxy.setResponseTo(text(message, "responseTo"));
		proxy.setSessionID(text(message, "sessionId"));
		proxy.setCompressionEnabled(Boolean.parseBoolean(text(message, "compressed")));
		proxy.setEncryptionEnabled(Boolean.parseBoolean(text(message, "encrypted")));
		proxy.setEncryptionInterface(text(message, "encryptionInterface"));
		proxy.setUncompressedContentSize(Utils.getIntValue(text(message, "uncompressedSize"), 0));
		return proxy;
	}

}
