package nz.co.aldazo.hms2.client.task;

import java.net.URL;

import javax.jms.Message;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.standard.StandardClient;
import nz.co.aldazo.hms2.messaging.IMessaging;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageStore;

/**
 * Receives the messages waiting on the messaging server for each active
 * profile into its receive folder, where the deprocess task takes them, and
 * tells the Global Connection Service of each message received. A profile
 * stops receiving when no message comes within the receiving timeout or when
 * the receiving thread timeout has passed.
 */
public class ReceiveTask extends AbstractTask {

	private long receivingTimeout;

	private long receivingThreadTimeout;

	private boolean communicationFailed;

	public void setReceivingTimeout(long receivingTimeout) {
		this.receivingTimeout = receivingTimeout;
	}

	public void setReceivingThreadTimeout(long receivingThreadTimeout) {
		this.receivingThreadTimeout = receivingThreadTimeout;
	}

	boolean isCommunicationFailed() {
		return communicationFailed;
	}

	@Override
	public void perform() {
		setCancelled(false);
		setState(0);
		communicationFailed = false;
		int taskId = userInterface.showTask("Receiving messages");
		for (UserProfile userProfile : getActiveUserProfiles()) {
			if (isCancelled()) {
				break;
			}
			if (!getConnectionManager().isMessagingConnected(userProfile)) {
				continue;
			}
			receive(userProfile);
		}
		userInterface.updateTask(taskId, !communicationFailed && !isCancelled());
		setState(isCancelled() ? 3 : communicationFailed ? 2 : 1);
	}

	private void receive(UserProfile userProfile) {
		IMessaging messaging = userProfile.getMessaging();
		MessageStore messageStore = userProfile.getMessageStore();
		long end = System.currentTimeMillis() + receivingThreadTimeout;
		int count = 0;
		try {
			URL receiveDirectory = messageStore.convertToURL(userProfile.getMessageSpecManager().getReceiveDirectory());
			Message message;
			while (!isCancelled() && System.currentTimeMillis() < end && (message = messaging.receiveMessage(receivingTimeout)) != null) {
				MessageProxy proxy = new MessageProxy();
				proxy.fromMessage(message);
				messageStore.store(FileUtils.serialize(proxy), messageStore.convertToURL(receiveDirectory.toString(), MessageProxy.createMessageID()));
				messaging.commitRecv();
				count++;
				try {
					getConnectionManager().registerFileReceived(userProfile, proxy);
				} catch (Exception e) {
					getConnectionManager().setGcsConnectionErrorOccurred(userProfile, true);
					getConfiguration().getErrorLog().log("HMS " + StandardClient.version + ": could not register a received message of "
						+ userProfile.getName(), e);
				}
			}
			userInterface.showText(count + " message(s) received for " + userProfile.getName());
			getConfiguration().getEventLog().log(count + " message(s) received for " + userProfile.getName());
		} catch (Exception e) {
			try {
				messaging.rollbackRecv();
			} catch (Exception rollback) {
				// the connection is broken already
			}
			communicationFailed = true;
			getConnectionManager().setJmsReceiveErrorOccurred(userProfile, true);
			getConfiguration().getErrorLog().log("HMS " + StandardClient.version + ": could not receive the messages of "
				+ userProfile.getName(), e);
			userInterface.showWarning("Could not receive the messages of " + userProfile.getName());
		}
	}

}
