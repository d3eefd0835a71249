package nz.co.aldazo.hms2.client;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import nz.co.aldazo.hms2.connection.global.HttpMessagingClient;
import nz.co.aldazo.hms2.messaging.IMessaging;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.messaging.MessageStore;
import nz.co.aldazo.hms2.processor.MessageProcessor;

/**
 * What a task knows about the message it handles: the message, its spec,
 * store, processor and folders, and the errors met.
 */
public class MessagingData {

	private MessageStore messageStore;

	private MessageSpecManager messageSpecManager;

	private MessageSpec messageSpec;

	private MessageProcessor messageProcessor;

	private MessageProxy messageProxy;

	private IMessaging messaging;

	private HttpMessagingClient connectionClient;

	private URL message;

	private URL processDirectory;

	private URL deprocessDirectory;

	private URL deprocessUrl;

	private URL errorDirectory;

	private URL sendDirectory;

	private URL httpSendDirectory;

	private URL httpSendErrorDirectory;

	private URL receivePendingDirectory;

	private long maxFileSize = -1;

	private boolean receivedFromQuantum;

	private List<IError> errors = new ArrayList<IError>();

	public void addError(String message, Throwable exception) {
		addError(null, message, exception);
	}

	public void addError(final String errorCode, final String message, final Throwable exception) {
		errors.add(new IError() {
			public String getErrorCode() {
				return errorCode == null ? "" : errorCode;
			}

			public String getMessage() {
				return message;
			}

			public Throwable getException() {
				return exception;
			}
		});
	}

	public IError[] getErrors() {
		return errors.toArray(new IError[errors.size()]);
	}

	public void setErrors(IError[] errors) {
		this.errors = new ArrayList<IError>();
		if (errors != null) {
			for (IError error : errors) {
				this.errors.add(error);
			}
		}
	}

	public MessageStore getMessageStore() {
		return messageStore;
	}

	public void setMessageStore(MessageStore messageStore) {
		this.messageStore = messageStore;
	}

	public MessageSpecManager getMessageSpecManager() {
		return messageSpecManager;
	}

	public void setMessageSpecManager(MessageSpecManager messageSpecManager) {
		this.messageSpecManager = messageSpecManager;
	}

	public MessageSpec getMessageSpec() {
		return messageSpec;
	}

	public void setMessageSpec(MessageSpec messageSpec) {
		this.messageSpec = messageSpec;
	}

	public MessageProcessor getMessageProcessor() {
		return messageProcessor;
	}

	public void setMessageProcessor(MessageProcessor messageProcessor) {
		this.messageProcessor = messageProcessor;
	}

	public MessageProxy getMessageProxy() {
		return messageProxy;
	}

	public void setMessageProxy(MessageProxy messageProxy) {
		this.messageProxy = messageProxy;
	}

	public IMessaging getMessaging() {
		return messaging;
	}

	public void setMessaging(IMessaging messaging) {
		this.messaging = messaging;
	}

	public HttpMessagingClient getConnectionClient() {
		return connectionClient;
	}

	public void setConnectionClient(HttpMessagingClient connectionClient) {
		this.connectionClient = connectionClient;
	}

	public URL getMessage() {
		return message;
	}

	public void setMessage(URL message) {
		this.message = message;
	}

	public URL getProcessDirectory() {
		return processDirectory;
	}

	public void setProcessDirectory(URL processDirectory) {
		this.processDirectory = processDirectory;
	}

	public URL getDeprocessDirectory() {
		return deprocessDirectory;
	}

	public void setDeprocessDirectory(URL deprocessDirectory) {
		this.deprocessDirectory = deprocessDirectory;
	}

	public URL getDeprocessUrl() {
		return deprocessUrl;
	}

	public void setDeprocessUrl(URL deprocessUrl) {
		this.deprocessUrl = deprocessUrl;
	}

	public URL getErrorDirectory() {
		return errorDirectory;
	}

	public void setErrorDirectory(URL errorDirectory) {
		this.errorDirectory = errorDirectory;
	}

	public URL getSendDirectory() {
		return sendDirectory;
	}

	public void setSendDirectory(URL sendDirectory) {
		this.sendDirectory = sendDirectory;
	}

	public URL getHttpSendDirectory() {
		return httpSendDirectory;
	}

	public void setHttpSendDirectory(URL httpSendDirectory) {
		this.httpSendDirectory = httpSendDirectory;
	}

	public URL getHttpSendErrorDirectory() {
		return httpSendErrorDirectory;
	}

	public void setHttpSendErrorDirectory(URL httpSendErrorDirectory) {
		this.httpSendErrorDirectory = httpSendErrorDirectory;
	}

	public URL getReceivePendingDirectory() {
		return receivePendingDirectory;
	}

	public void setReceivePendingDirectory(URL receivePendingDirectory) {
		this.receivePendingDirectory = receivePendingDirectory;
	}

	public long getMaxFileSize() {
		return maxFileSize;
	}

	public void setMaxFileSize(long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	public boolean isReceivedFromQuantum() {
		return receivedFromQuantum;
	}

	public void setReceivedFromQuantum(boolean receivedFromQuantum) {
		this.receivedFromQuantum = receivedFromQuantum;
	}

}
