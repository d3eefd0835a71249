package nz.co.aldazo.hms2.client;

import java.net.URL;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.messaging.MessageStore;

/**
 * A received administration message waiting to be deprocessed after the
 * other messages, with what is needed to deprocess it.
 */
public class AdminMessagingData {

	private MessageSpec messageSpec;

	private MessageSpecManager messageSpecManager;

	private MessageStore messageStore;

	private MessageProxy messageProxy;

	private URL errorDirectory;

	private URL message;

	private UserProfile userProfile;

	public MessageSpec getMessageSpec() {
		return messageSpec;
	}

	public void setMessageSpec(MessageSpec messageSpec) {
		this.messageSpec = messageSpec;
	}

	public MessageSpecManager getMessageSpecManager() {
		return messageSpecManager;
	}

	public void setMessageSpecManager(MessageSpecManager messageSpecManager) {
		this.messageSpecManager = messageSpecManager;
	}

	public MessageStore getMessageStore() {
		return messageStore;
	}

	public void setMessageStore(MessageStore messageStore) {
		this.messageStore = messageStore;
	}

	public MessageProxy getMessageProxy() {
		return messageProxy;
	}

	public void setMessageProxy(MessageProxy messageProxy) {
		this.messageProxy = messageProxy;
	}

	public URL getErrorDirectory() {
		return errorDirectory;
	}

	public void setErrorDirectory(URL errorDirectory) {
		this.errorDirectory = errorDirectory;
	}

	public URL getMessage() {
		return message;
	}

	public void setMessage(URL message) {
		this.message = message;
	}

	public UserProfile getUserProfile() {
		return userProfile;
	}

	public void setUserProfile(UserProfile userProfile) {
		this.userProfile = userProfile;
	}

}
