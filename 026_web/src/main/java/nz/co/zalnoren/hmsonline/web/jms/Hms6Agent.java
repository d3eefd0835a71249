/*
 * Delivers web requests to the HMS server and fetches queued messages for one user profile, using
 * that profile's messaging layer and a connection manager owned by the agent. openConnection must
 * run first: it opens the network, GCS and messaging connections and fills maxFileSize and
 * adminTypes, which the send and receive paths read. Outgoing requests go from send to
 * processMessage, which turns the request into a processed MessageProxy, and then to sendMessage,
 * which runs a SendThread and waits on the shared lock. Incoming messages go from receive to
 * receiveMessage, which drives a ReceiveThread through runReceiveThread and consumes a leading
 * count text message and any admin update messages, and then to deprocessMessage, which
 * acknowledges the message and converts it. The first-receive flags and the counters carry state
 * from one receive call to the next.
 */
package nz.co.zalnoren.hmsonline.web.jms;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import net.zalnoren.common.lang.Base64;

import nz.co.zalnoren.hmsonline.web.DeliveryAgent;
import nz.co.zalnoren.hmsonline.web.DeliveryException;
import nz.co.zalnoren.hmsonline.web.ZalnorenOnlineMessage;
import nz.co.zalnoren.hmsonline.web.RequestProcessingException;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenCommand;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenMessage;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenUser;
import nz.co.zalnoren.hmsonline.web.bean.MessageType;
import nz.co.zalnoren.hmsonline.web.bean.Response;
import nz.co.zalnoren.hmsonline.web.bean.Sender;
import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.IRouting;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.ServerUrlManager;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.client.standard.ClientRouting;
import nz.co.aldazo.hms2.client.standard.IConnectionManager;
import nz.co.aldazo.hms2.client.standard.StandardConnectionManager;
import nz.co.aldazo.hms2.client.update.UpdateManager;
import nz.co.aldazo.hms2.client.update.UpdateMessage;
import nz.co.aldazo.hms2.connection.global.request.ConnectionStatusType;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.MessageStoreException;
import nz.co.aldazo.hms2.exception.MessagingException;
import nz.co.aldazo.hms2.exception.OperationFailedException;
import nz.co.aldazo.hms2.exception.OperationTimedOutException;
import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.exception.UpdateException;
import nz.co.aldazo.hms2.messaging.AcknowledgementProxy;
import nz.co.aldazo.hms2.messaging.IMessaging;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.messaging.MessageStore;
import nz.co.aldazo.hms2.processor.MessageProcessor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Delivery agent that exchanges messages with the HMS server over JMS.
 */
public class Hms6Agent implements DeliveryAgent {

	public static final String TYPE_NAME = "Hms6Agent";

	/**
	 * Fallback send wait of 480000 ms (8 minutes), used when the profile setting is absent or not
	 * a whole number.
	 */
	private static final long DEFAULT_SEND_TIMEOUT = 480000;

	/**
	 * Fallback receive wait of 480000 ms (8 minutes), applied the same way as the send fallback.
	 */
	private static final long DEFAULT_RECEIVE_TIMEOUT = 480000;

	private static final Log LOG = LogFactory.getLog(Hms6Agent.class);

	/**
	 * One routing instance shared by every agent; SendThread uses it to resolve the recipient
	 * mailbox of each outgoing message.
	 */
	private static final IRouting ROUTING = new ClientRouting();

	/**
	 * Read once when the class loads, so a later change to the profile setting has no effect on
	 * this agent. A value such as "600000" gives 600000 ms; a missing or malformed value gives the
	 * default.
	 */
	private static long sendingTimeout = getLongProperty(SystemProfile.getProfileSetting("client.thread.send.timeout"), DEFAULT_SEND_TIMEOUT);

	private static long receivingTimeout = getLongProperty(SystemProfile.getProfileSetting("client.thread.receive.timeout"), DEFAULT_RECEIVE_TIMEOUT);

	/**
	 * Single monitor for both directions: sendMessage and runReceiveThread wait on it, and the
	 * SendThread and ReceiveThread workers notify it when they finish.
	 */
	private final Object lock = new Object();

	/**
	 * Stays true until handleTextMessage first runs. While true, runReceiveThread passes 300000 to
	 * the receive call, and an incoming text message is read as the message count.
	 */
	private boolean firstReceive = true;

	/**
	 * Cleared after the one receive that passes a timeout of 0 once a positive count is known, so
	 * that choice is made at most once per agent.
	 */
	private boolean firstMessage = true;

	/**
	 * Parsed from the first text message on the queue and reported by getMessageCount. It stays 0
	 * if that text cannot be parsed or no count message arrives.
	 */
	private int messageCount = 0;

	/**
	 * Incremented for each committed normal or admin message; it is only written to the debug log.
	 */
	private int receiveCount = 0;

	/**
	 * Set by refreshFileRestrictionSettings during openConnection. -1 turns off the size check,
	 * and the value is 0 until openConnection runs.
	 */
	private long maxFileSize;

	/**
	 * Maps an application type to its admin MessageSpec. isAdminMessage only checks the keys, and
	 * a later spec with the same type replaces the earlier one.
	 */
	private final Map adminTypes = new HashMap();

	private final IConnectionManager hmsConnManager = new StandardConnectionManager();

	/**
	 * Parses its first argument, which is the setting's value and not a name. Any failure,
	 * including a null value, returns defaultValue; for example, "abc" gives 480000 for the
	 * timeout fields.
	 */
	private static long getLongProperty(String name, long defaultValue) {
		try {
			return Long.parseLong(name);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * @see nz.co.zalnoren.hmsonline.web.DeliveryAgent#openConnection(nz.co.aldazo.hms2.UserProfile, String)
	 */
	public void openConnection(UserProfile userProfile, String sessionId) throws DeliveryException {
		// Only used in the timing log line at the end of the method.
		String eventMessage = "Opening a secure connection to the HMS server...";
		long t1 = System.currentTimeMillis();
		// The network link must be up before any server call; if it is not, no GCS or messaging
		// connection is attempted.
		boolean networkConnectionOpened = ClientBackgroundOperation.openNetworkConnection();
		if (!networkConnectionOpened) {
			throw new DeliveryException("network connection is not open.");
		}
		// Stays false unless the certificate check succeeds. The second block then closes GCS and
		// refuses to open messaging.
		boolean isCurrent = false;
		try {
			// open GCS connection
			ServerUrlManager.setCurrentServerUrlSet();
			hmsConnManager.openGcsConnection(userProfile);

			try {
				isCurrent = hmsConnManager.checkAndActivateCertificates(userProfile);
			} catch (Exception exception) {
				throw new DeliveryException("exception in serverConnectionManager.checkAndActivateCertificates().", exception);
			}
		} catch (ConnectionException exception) {
			// handleException throws in every case, so after a GCS failure control never reaches
			// the messaging block.
			handleException(userProfile, hmsConnManager, exception, ConnectionStatusType.CERTIFICATES_NOT_ACTIVATED);
		}
		
		try {
			if (!isCurrent) {
				// This exception carries the reason into both the log entry and the
				// DeliveryException cause; it is not thrown itself.
				Exception exception = new Exception("New certificates have not been activated.");
				LOG.error("Unable to open a connection to the server for user " + userProfile.getName() + ".", exception);
				hmsConnManager.closeGcsConnection(userProfile, ConnectionStatusType.CERTIFICATES_NOT_ACTIVATED);
				throw new DeliveryException("Unable to open a connection to the server.", exception);
			}

			// open HMS messaging connection
			hmsConnManager.openMessagingConnection(userProfile);
			// The file limits are read only after messaging opens, so processMessage sees
			// maxFileSize from the latest successful open.
			refreshFileRestrictionSettings(userProfile);
			MessageSpec[] adminSpecs = userProfile.getMessageSpecManager().getAdminMessageSpecs();
			// adminTypes is never cleared in this class, so types added by earlier opens remain
			// alongside new ones.
			for (int i = 0; i < adminSpecs.length; i++) {
				adminTypes.put(adminSpecs[i].getApplicationType(), adminSpecs[i]);
			}
		} catch (ConnectionException exception) {
			// Messaging failures close GCS with CALLED_FAILED, unlike the certificate path, which
			// uses CERTIFICATES_NOT_ACTIVATED.
			handleException(userProfile, hmsConnManager, exception, ConnectionStatusType.CALLED_FAILED);
		} catch (OperationFailedException exception) {
			handleException(userProfile, hmsConnManager, exception, ConnectionStatusType.CALLED_FAILED);
		}

		long t2 = System.currentTimeMillis();
		// Logs the elapsed time; for example, t1=1000 and t2=1250 give "done (250 ms)".
		LOG.info("[SC0702] " + eventMessage + "done (" + (t2 - t1) + " ms).");
	}

	protected void refreshFileRestrictionSettings(UserProfile userProfile) {
		// Passes 2 * 1024 * 1024 = 2097152 bytes as the fallback value for the per-message size
		// limit that processMessage enforces.
		maxFileSize = Utils.getLongValue(userProfile.getProfileSetting("client.file.size"), 2 * 1024 * 1024);
		Utils.getLongValue(userProfile.getProfileSetting("client.large.file.size"), 50 * 1024 * 1024);
	}

	/**
	 * Logs the failure, then closes GCS only if it is still connected. Errors from the close are
	 * logged and dropped so that the original exception becomes the cause. It ends with a throw on
	 * every path, so callers never continue after calling it.
	 */
	private void handleException(UserProfile userProfile, IConnectionManager hmsConnectionManager, Exception exception, ConnectionStatusType disconnectType) throws DeliveryException {
		LOG.error("Unable to open a connection to the server for user " + userProfile.getName() + ".", exception);
		if (hmsConnectionManager != null) {
			if (hmsConnectionManager.isGcsConnected(userProfile)) {
				try {
					hmsConnectionManager.closeGcsConnection(userProfile, disconnectType);
				} catch (Exception ex) {
					LOG.error(ex);
				}
			}
		}
		throw new DeliveryException("Unable to open a connection to the server.", exception);
	}

	/**
	 * @see nz.co.zalnoren.hmsonline.web.DeliveryAgent#closeConnection(nz.co.aldazo.hms2.UserProfile)
	 */
	public void closeConnection(UserProfile userProfile) {
		try {
			// Messaging closes before the server URL set and the network. Connection and operation
			// failures are ignored so that closing never throws these to the caller.
			if (hmsConnManager.isMessagingConnected(userProfile)) {
				hmsConnManager.closeMessagingConnection(userProfile);
			}
			ServerUrlManager.unsetCurrentServerUrlSet();
			ClientBackgroundOperation.closeNetworkConnection();
		} catch (ConnectionException exception) {
		} catch (OperationFailedException exception) {
		} finally {
			// In the finally block so GCS is closed even when an earlier step threw.
			hmsConnManager.closeGcsConnectionQuietly(userProfile, ConnectionStatusType.CONVERSATION_COMPLETE);
		}
	}

	/**
	 * @see nz.co.zalnoren.hmsonline.web.DeliveryAgent#getSessionKey()
	 */
	public String getSessionKey() {
		return "hms6Agent";
	}

	/**
	 * @see nz.co.zalnoren.hmsonline.web.DeliveryAgent#destroy(nz.co.aldazo.hms2.UserProfile)
	 */
	public void destroy(UserProfile userProfile) {
		// Same teardown as closeConnection; there is no extra cleanup for the agent's counters or
		// flags.
		closeConnection(userProfile);
	}

	/**
	 * @see nz.co.zalnoren.hmsonline.web.DeliveryAgent#send(nz.co.zalnoren.hmsonline.web.ZalnorenOnlineMessage, nz.co.aldazo.hms2.UserProfile)
	 */
	public ZalnorenOnlineMessage send(ZalnorenOnlineMessage onlineMessage, UserProfile userProfile) throws RequestProcessingException, DeliveryException {
		try {
			// Processing errors are rewrapped as RequestProcessingException. DeliveryException
			// from sendMessage passes through unchanged.
			MessageProxy messageProxy = processMessage(onlineMessage, userProfile);

			ZalnorenOnlineMessage response = sendMessage(onlineMessage, messageProxy, userProfile);

			return response;
		} catch (ProcessingException exception) {
			throw new RequestProcessingException("Error occurred when processing request message.", exception);
		}
	}

	protected MessageProxy processMessage(ZalnorenOnlineMessage onlineMessage, UserProfile userProfile) throws ProcessingException {
		// Rejects a null request before any field of it is read.
		Parameters.checkNullPointer(onlineMessage, ZalnorenOnlineMessage.class, "onlineMessage");

		IMessaging messaging = userProfile.getMessaging();
		MessageSpecManager messageSpecManager = userProfile.getMessageSpecManager();

		// The request's application type selects the MessageSpec, and so the processor and the
		// encryption, compression and acknowledgement flags used below.
		String appType = onlineMessage.getZalnorenMessage().getMessageType().getApplication();

		MessageSpec messageSpec = messageSpecManager.getMessageSpecByType(appType);
		if (messageSpec == null) {
			throw new ProcessingException("Unknown application type: " + appType);
		}

		MessageProcessor messageProcessor = messageSpecManager.createMessageProcessor(messageSpec);

		// creates message proxy from request.
		MessageProxy messageProxy = new MessageProxy();
		// The user's own mailbox is both sender and signer; only the recipient comes from the
		// request.
		messageProxy.setSender(messaging.getMailbox());
		messageProxy.setRecipient(onlineMessage.getZalnorenMessage().getRecipient());
		messageProxy.setSigner(messaging.getMailbox());
		messageProxy.setApplicationType(messageSpec.getApplicationType());
		messageProxy.setEncryptionEnabled(messageSpec.isEncryptionEnabled());
		messageProxy.setCompressionEnabled(messageSpec.isCompressionEnabled());
		messageProxy.setAcknowledgementEnabled(messageSpec.isAcknowledgementEnabled());

		byte[] decodedContent = onlineMessage.getZalnorenMessage().getDecodedMessageBody();
		// An empty body is rejected before processing; zero decoded bytes give "Message contains
		// no data".
		if (decodedContent.length == 0) {
			throw new ProcessingException("Message contains no data");
		}

		messageProxy.setContent(decodedContent);
		// processing messages...
		try {
			// The size check comes after processing, so it measures the content as the processor
			// leaves it in the proxy.
			messageProcessor.process(messageProxy);
		} catch (CommunicationException exception) {
			throw new ProcessingException("CommunicationException occurred while processing the message.", exception);
		} catch (ConnectionException exception) {
			throw new ProcessingException("ConnectionException occurred while processing the message.", exception);
		}
		// -1 means no size limit
		if (maxFileSize != -1) {
			// Example: with the 2097152-byte default, content of 3000000 bytes is rejected. If
			// openConnection never ran, the limit is 0 and any content of one byte or more is
			// rejected.
			if (messageProxy.getContentSize() > maxFileSize) {
				throw new ProcessingException("The message size exceeds the maximum size " + maxFileSize);
			}
		}

		return messageProxy;
	}

	/**
	 * Sends the message on a separate thread and builds a success response.
	 * 
	 * @param messageProxy
	 * @param userProfile
	 * @throws DeliveryException
	 */
	private ZalnorenOnlineMessage sendMessage(ZalnorenOnlineMessage onlineMessage, MessageProxy messageProxy, UserProfile userProfile) throws DeliveryException {
		if (messageProxy == null) {
			throw new DeliveryException("Message is null");
		}

		// Checked before a worker thread is started, so a closed connection fails at once instead
		// of waiting out sendingTimeout.
		if (!hmsConnManager.isConnected(userProfile)) {
			String errorMessage = "connection to the server is not open";
			LOG.error(errorMessage);
			throw new DeliveryException(errorMessage);
		}

		Exception exception;
		boolean timeout = false;

		// The send runs on its own thread so the caller can give up after sendingTimeout (480000
		// ms by default) instead of blocking on the messaging call.
		SendThread sendThread = new SendThread(messageProxy, userProfile);
		sendThread.start();
		synchronized (lock) {
			// Without this check, a worker that finished and notified before the caller took the
			// lock would leave the caller waiting the whole timeout for a notify that has already
			// happened.
			if (!sendThread.isCompleted()) {
				try {
					// Returns on notify or on timeout; an interrupt is ignored, and completion is
					// checked again below.
					lock.wait(sendingTimeout);
				} catch (Exception ignored) {
				}
			}
		}

		exception = sendThread.getException();
		// Still not completed after the wait counts as a timeout, and the worker is stopped.
		if (!sendThread.isCompleted()) {
			timeout = true;
			try {
				sendThread.stop();
			} catch (Exception exp) {
				String error = "Error while stopping a sending thread when timed out on sending";
				LOG.error(error, exp);
			}
		}

		boolean sent = sendThread.isSent();

		// Not sent with a recorded exception reports that exception. Not sent with no exception
		// reports a timeout if the wait expired, and otherwise an unknown error.
		if (!sent) {
			if (exception != null) {
				throw new DeliveryException("Falied to send the message.", exception);
			} else {
				if (timeout) {
					LOG.error("Time out while sending the message");
					throw new DeliveryException("Time out while sending the message.");
				}
				LOG.error("Message was not sent due to unknown errors.");
				throw new DeliveryException("Message was not sent due to unknown errors.");
			}
		} else {
			// A sent message with an exception means the send was committed but registerFileSent
			// failed; doSend records an exception after sent is true only in that case.
			if (sent && exception != null) {
				throw new DeliveryException("Message was sent, but somehow you need to issue open connection command if you want to continue.", exception);
			}
		}

		// acknowledgements have no request to answer
		if (onlineMessage == null) {
			// deprocessMessage passes null when sending acknowledgements, so it gets no response
			// object.
			return null;
		}

		// Builds the success reply: the fixed sender account, the recipient set to the request's
		// sender account, code "200", and a Response whose ID points back at the request.
		ZalnorenOnlineMessage response = new ZalnorenOnlineMessage();
		ZalnorenMessage messageElem = new ZalnorenMessage();
		response.setZalnorenMessage(messageElem);
		Sender sender = new Sender();
		sender.setEDIAccount("HMSOnline");
		messageElem.setSender(sender);
		messageElem.setRecipient(onlineMessage.getZalnorenMessage().getSender().getEDIAccount());
		// generate a message-id for the response
		messageElem.setMessageID("" + System.currentTimeMillis());
		Response responseElement = new Response();
		// the original message id
		responseElement.setMessageID(onlineMessage.getZalnorenMessage().getMessageID());
		responseElement.setResponseCode("200");
		messageElem.setResponse(responseElement);
		// plain text body, not base64
		messageElem.setMessageBody("Message has been successfully sent");
		return response;
	}

	public ZalnorenOnlineMessage receive(ZalnorenOnlineMessage request, UserProfile userProfile) throws DeliveryException, OperationTimedOutException, ProcessingException {
		// get message, else null
		MessageProxy messageProxy = receiveMessage(userProfile);
		// no message: return a response saying none was found
		if (messageProxy == null) {
			// The placeholder proxy only carries addressing for createNegativeResponse: it answers
			// the request's ID, gets a time-based ID, and goes to the request sender's reply-to
			// address. The code is still "200".
			messageProxy = new MessageProxy();
			messageProxy.setResponseTo(request.getZalnorenMessage().getMessageID());
			messageProxy.setMessageID("" + System.currentTimeMillis());
			messageProxy.setRecipient(request.getZalnorenMessage().getSender().getReplyTo());
			return (createNegativeResponse("No message found.", messageProxy));
		}
		LOG.debug("messageCount=" + messageCount + ",receiveCount=" + receiveCount);
		// Returns either the converted message or, if deprocessing failed, a negative response
		// describing the failure.
		ZalnorenOnlineMessage response = deprocessMessage(messageProxy, userProfile);
		return response;
	}

	public ZalnorenOnlineMessage getMessageCount(ZalnorenOnlineMessage request, UserProfile userProfile) throws DeliveryException, OperationTimedOutException {
		// Only the first call can actually receive; later calls report the stored messageCount
		// without touching the queue.
		doGetMessageCount(userProfile);
		ZalnorenOnlineMessage response = new ZalnorenOnlineMessage();
		ZalnorenMessage messageElem = new ZalnorenMessage();
		response.setZalnorenMessage(messageElem);
		Sender sender = new Sender();
		sender.setEDIAccount("HMSONLINE");
		messageElem.setSender(sender);
		messageElem.setRecipient(request.getZalnorenMessage().getSender().getEDIAccount());
		Response responseElement = new Response();
		responseElement.setMessageID(request.getZalnorenMessage().getMessageID());
		responseElement.setResponseCode("200");
		messageElem.setResponse(responseElement);
		messageElem.setMessageID("" + System.currentTimeMillis());
		// The count is sent as literal text, so a stored count of 5 gives the body "5".
		messageElem.setMessageBody("" + messageCount);
        messageElem.setEncoding("Literal");
		MessageType messageTypeElem = new MessageType();
		messageTypeElem.setApplication("HLK6ONLINE");
		messageElem.setMessageType(messageTypeElem);
		return response;
	}

	private void doGetMessageCount(UserProfile userProfile) throws DeliveryException, OperationTimedOutException {
		// Runs only before the count message has been seen, so this receive uses the 300000 wait.
		// If the queue yields nothing, messageCount stays 0 and firstReceive stays true.
		if (firstReceive) {
			IMessaging messaging = userProfile.getMessaging();
			Message message = runReceiveThread(messaging);
			if (message != null) {
				if (message instanceof TextMessage) {
					handleTextMessage(messaging, message);
				} else {
					// not a count message: put it back on the queue for receive()
					try {
						// The non-text message goes back to the queue so receive() can deliver it.
						// firstReceive stays true, so the next receive again uses the 300000 wait.
						messaging.rollbackRecv();
					} catch (Exception rollbackEx) {
						throw new DeliveryException("Error when returning a received message to the queue.", rollbackEx);
					}
				}
			}
		}
	}

	/**
	 * might throw exception, if openconnection fails.
	 * 
	 * @param userProfile
	 */
	private MessageProxy receiveMessage(UserProfile userProfile) throws DeliveryException, OperationTimedOutException {
		// Receives one message, and at most one more if the first is the count text. It then skips
		// over admin messages, commits the first normal one and registers it as received. It
		// returns null when the queue yields nothing.
		IMessaging messaging = userProfile.getMessaging();
		Message message = runReceiveThread(messaging);
		// the first message may be a text message containing the
		// number of messages, followed by the actual message
		if (message != null) {
			if (message instanceof TextMessage) {
				handleTextMessage(messaging, message);
				// handleTextMessage has just cleared firstReceive, so this receive passes 0 if the
				// count is positive and this is the first such receive, and -1 otherwise.
				message = runReceiveThread(messaging);
			}
		}

		MessageProxy messageProxy = null;
		if (message != null) {
			try {
				messageProxy = new MessageProxy();
				// Any failure from here to the commit, including in admin handling, becomes a
				// DeliveryException, and no receive rollback is issued in this method.
				messageProxy.fromMessage(message);
				// handle admin messages and keep receiving until a normal
				// message arrives
				while (isAdminMessage(messageProxy)) {
					// handleAdminMessage commits each admin message before the next one is read,
					// so admin messages are consumed even if a later step fails.
					handleAdminMessage(messageProxy, userProfile);
					message = runReceiveThread(messaging);
					messageProxy = new MessageProxy();
					messageProxy.fromMessage(message);
				}

				// Commits only the normal message that ended the loop; the counter tracks
				// committed messages.
				messaging.commitRecv();
				receiveCount++;

				messageProxy.getResponseTo();
			} catch (Exception exp) {
				if (LOG.isDebugEnabled()) {
					LOG.debug(exp.getClass().getName() + " in Hms6Agent.receive().", exp);
				}
				throw new DeliveryException("Exception when processing received message.", exp);
			}
		}
		// send a receipt!
		try {
			if (messageProxy != null) {
				// Runs after the commit, so a failure here reports a DeliveryException even though
				// the message has already left the queue.
				hmsConnManager.registerFileReceived(userProfile, messageProxy);
			}
			return messageProxy;
		} catch (Exception ex) {
			LOG.error(ex.getClass().getName() + " thrown while sending a \"file received\" " + "notification (User: " + userProfile.getName() + ")", ex);
			throw new DeliveryException("Connection error occurred while receiving a message.", ex);
		}

	}

	private boolean isAdminMessage(MessageProxy messageProxy) {
		// A null type or an empty adminTypes map, as before openConnection, gives false.
		boolean typeOfAdmin = false;
		String messageType = messageProxy.getApplicationType();
		if (messageType != null) {
			if (adminTypes.containsKey(messageType)) {
				typeOfAdmin = true;
			}
		}
		return typeOfAdmin;

	}

	private void handleAdminMessage(MessageProxy messageProxy, UserProfile userProfile) throws ProcessingException, IOException, MessageStoreException, MessagingException {

		// The admin message content is parsed as an update message; a parse failure becomes a
		// ProcessingException.
		byte content[] = messageProxy.getContent();
		UpdateMessage updateMessage = new UpdateMessage();
		try {
			updateMessage.parseMessage(content);
		} catch (UpdateException e) {
			throw new ProcessingException("Unable to parse the update message content", e);
		}
		// An immediate update is downloaded now with the message's sender attached. Otherwise the
		// whole proxy is serialized and stored under "update/schedule" in the user's message
		// store.
		if (updateMessage.isUpdateImmediately()) {
			updateMessage.setSender(messageProxy.getSender());
			UpdateManager.download(updateMessage);
		} else {
			MessageStore messageStore = userProfile.getMessageStore();
			userProfile.getMessageSpecManager();
			// store the update for later
			String receiveDirectory = "update/schedule";
			URL url = messageStore.convertToURL(receiveDirectory, null);
			messageStore.store(FileUtils.serialize(messageProxy), url);
		}
		// Both paths commit the receive and count it, which removes the admin message from the
		// queue.
		userProfile.getMessaging().commitRecv();
		receiveCount++;
	}

	private ZalnorenOnlineMessage deprocessMessage(MessageProxy messageProxy, UserProfile userProfile) throws ProcessingException {

		// The received application type selects the spec and processor; a type unknown to this
		// profile gives a ProcessingException instead of a response.
		Parameters.checkNullPointer(messageProxy, MessageProxy.class, "messageProxy");

		MessageSpecManager messageSpecManager = userProfile.getMessageSpecManager();

		String appType = messageProxy.getApplicationType();
		MessageSpec messageSpec = messageSpecManager.getMessageSpecByType(appType);
		if (messageSpec == null) {
			throw new ProcessingException("Unknown application type: " + appType);
		}
		MessageProcessor messageProcessor = messageSpecManager.createMessageProcessor(messageSpec);

		try {
			// A failure here does not propagate: it triggers a negative acknowledgement and
			// returns a negative response to the caller.
			messageProcessor.deprocess(messageProxy);
		} catch (Exception exception) {
			if (messageProxy != null) {
				LOG.error("Unable to deprocess message (Sender: " + messageProxy.getSender() + "; MessageID: " + messageProxy.getMessageID() + ")", exception);
			}

			// Try to create/send a negative acknowledgement.
			boolean nckSent = true;
			try {
				if (messageProxy != null) {
					MessageProxy acknowledgement = messageProcessor.createNegativeAcknowledgement(messageProxy);

					if (acknowledgement != null) {
						// With a null request, sendMessage sends the acknowledgement and returns
						// null instead of building a reply.
						sendMessage(null, acknowledgement, userProfile);
					}
				}
			} catch (DeliveryException nck) {
				nckSent = false;
				LOG.error("Unable to create a negative acknowledgement for message " + messageProxy.getMessageID() + " from " + messageProxy.getSender(), nck);
			}

			String errorMessage = "Received message could not be processed ( " + exception.getMessage() + "). ";

			if (nckSent) {
				errorMessage += "a negative achnowledgement is sent to the sender(" + messageProxy.getSender() + "). ";
			}
			// The failure text, plus a note when the acknowledgement was sent, becomes the body of
			// the returned response.
			return createNegativeResponse(errorMessage, messageProxy);

		}
		// Create and send an acknowledgement if necessary
		try {
			// Acknowledgement failures are only logged; the deprocessed message is still returned.
			MessageProxy acknowledgement = messageProcessor.createAcknowledgement(messageProxy);
			if (acknowledgement != null) {
				sendMessage(null, acknowledgement, userProfile);
			}
		} catch (DeliveryException exception) {
			LOG.error("Unable to create/send an acknowledgement for message " + messageProxy.getMessageID() + " from " + messageProxy.getSender(), exception);
		}
		return toZalnorenOnlineMessage(messageProxy);
	}

	/**
	 * Picks the receive timeout from the agent's state, runs the receive on a worker thread and
	 * waits up to receivingTimeout for it. For example: the first call passes 300000; after a
	 * count text of 3, the next call passes 0 and clears firstMessage, and every later call passes
	 * -1. With a count of 0 the second call goes straight to -1.
	 */
	private Message runReceiveThread(IMessaging messaging) throws DeliveryException, OperationTimedOutException {
		Exception exception;
		boolean timeout = false;

		// (messaging,timeout)
		ReceiveThread receiveThread;

		if (firstReceive) {
			receiveThread = new ReceiveThread(messaging, 300000);
		} else if ((messageCount > 0) && firstMessage) {
			receiveThread = new ReceiveThread(messaging, 0);
			firstMessage = false;
		} else {
			receiveThread = new ReceiveThread(messaging, -1);
		}
		receiveThread.start();

		// wait for the receive thread to notify, or time out.
		synchronized (lock) {
			// Same completion check as in sendMessage, so a receive that finished before the lock
			// was taken does not cost a full wait.
			if (!receiveThread.isCompleted()) {
				try {
					lock.wait(receivingTimeout);
				} catch (Exception ignored) {
				}
			}
		}

		exception = receiveThread.getException();
		if (!receiveThread.isCompleted()) {
			timeout = true;
			try {
				receiveThread.stop();
			} catch (Exception exp) {
				LOG.error("Error while stopping a receiving thread when timed out on receiving", exp);
			}
		}

		// Only a MessagingException rolls back the receive and is rethrown. Any other recorded
		// exception is dropped, and the null message from the failed call is returned.
		if (exception != null) {
			if (exception instanceof MessagingException) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Hms6Agent.receive(): messaging.receiveMessage() failed.", exception);
				}
				try {
					messaging.rollbackRecv();
				} catch (Exception rollbackEx) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Hms6Agent.receive(): messaging.rollback() failed.", exception);
					}
				}

				throw new DeliveryException("Error when reeive a message.", exception);
			}
		}

		// Checked after the exception branch, so a MessagingException takes precedence over a
		// timeout.
		if (timeout) {
			throw new OperationTimedOutException("receive thread times out.");
		}
		return receiveThread.getMessage();
	}

	/**
	 * Worker for one receive call. It writes the message or exception, sets completed, and only
	 * then notifies the outer lock, so a woken caller finds the result in place.
	 */
	private class ReceiveThread extends Thread {
		private Exception exception;

		private Message message;

		private final IMessaging messaging;

		private boolean completed;

		private final long timeout;

		public ReceiveThread(IMessaging messaging, long timeout) {
			this.messaging = messaging;
			this.timeout = timeout;
		}

		public Message getMessage() {
			return message;
		}

		public boolean isCompleted() {
			return completed;
		}

		public Exception getException() {
			return exception;
		}

		public void run() {
			try {
				// The timeout chosen by runReceiveThread goes straight to the messaging call; this
				// thread adds no timing of its own.
				message = messaging.receiveMessage(timeout);
			} catch (Exception exp) {
				exception = exp;
			}
			completed = true;
			synchronized (lock) {
				lock.notify();
			}
		}
	}

	/**
	 * While firstReceive is true, parses the text as the message count; a text of "12" sets
	 * messageCount to 12, and unparseable text leaves it unchanged. Any later text message is only
	 * logged. Either way the message is committed off the queue, and firstReceive is cleared, so
	 * the 300000 wait is never used again.
	 */
	private void handleTextMessage(IMessaging messaging, Message message) {
		if (firstReceive) {
			try {
				messageCount = Integer.parseInt(((TextMessage) message).getText());
				if (LOG.isDebugEnabled()) {
					LOG.debug("message count [" + messaging.getMailbox() + "] = " + messageCount);
				}
			} catch (Exception exp) {
				LOG.error("Error occurs when getting the message count", exp);
			}
		} else {
			try {
				LOG.error("Extra text message other than the first message count received:" + ((TextMessage) message).getText());
			} catch (JMSException e) {
				// ignored
			}
		}

		try {
			// Commit failures are logged and not rethrown, so the caller goes on to receive the
			// next message.
			messaging.commitRecv();
		} catch (MessagingException exp) {
			if (firstReceive) {
				LOG.error("Error occurs when committing the MessageCount message.", exp);
			} else {
				LOG.error("Error occurs when committing the extra MessageCount message.", exp);
			}
		}
		firstReceive = false;
	}

	/**
	 * Builds a reply whose plain-text body carries the reason. The recipient comes from the proxy,
	 * the reply answers the proxy's responseTo ID, the encoding is "Literal", the application is
	 * "HLK6ONLINE" and the code is "200".
	 */
	private ZalnorenOnlineMessage createNegativeResponse(String message, MessageProxy messageProxy) {
		ZalnorenOnlineMessage response = new ZalnorenOnlineMessage();
		ZalnorenMessage messageElem = new ZalnorenMessage();
		response.setZalnorenMessage(messageElem);
		Sender sender = new Sender();
		sender.setEDIAccount("HMSONLINE");
		messageElem.setSender(sender);
		messageElem.setRecipient(messageProxy.getRecipient());
		Response responseElement = new Response();
		responseElement.setMessageID(messageProxy.getResponseTo());
		responseElement.setResponseCode("200");
		messageElem.setResponse(responseElement);
		messageElem.setMessageID(messageProxy.getMessageID());
		messageElem.setMessageBody(message);
        messageElem.setEncoding("Literal");
		MessageType messageTypeElem = new MessageType();
		messageTypeElem.setApplication("HLK6ONLINE");
		messageElem.setMessageType(messageTypeElem);
		return response;
	}

	/**
	 * Converts a deprocessed proxy into a reply. Sender and recipient names are converted by
	 * DotNetNaming, the content is Base64-encoded and marked "Base64", and the proxy's application
	 * type and responseTo ID are kept.
	 */
	private ZalnorenOnlineMessage toZalnorenOnlineMessage(MessageProxy messageProxy) {
		ZalnorenOnlineMessage response = new ZalnorenOnlineMessage();
		ZalnorenMessage messageElem = new ZalnorenMessage();
		response.setZalnorenMessage(messageElem);
		Sender sender = new Sender();
         String senderString = DotNetNaming.fromDotNetName(messageProxy.getSender());
		sender.setEDIAccount(senderString);
		messageElem.setSender(sender);
		messageElem.setRecipient(DotNetNaming.fromDotNetName(messageProxy.getRecipient()));
		Response responseElement = new Response();
		responseElement.setMessageID(messageProxy.getResponseTo());
		responseElement.setResponseCode("200");
		messageElem.setResponse(responseElement);
		messageElem.setMessageID(messageProxy.getMessageID());
		messageElem.setMessageBody(Base64.encode(messageProxy.getContent()));
        messageElem.setEncoding("Base64");
		MessageType messageTypeElem = new MessageType();
		messageTypeElem.setApplication(messageProxy.getApplicationType());
		messageElem.setMessageType(messageTypeElem);
		return response;
	}

	/**
	 * Worker for one send. sendMessage reads sent and exception after completed is set and the
	 * lock has been notified.
	 */
	private class SendThread extends Thread {
		private final MessageProxy messageProxy;

		private final UserProfile userProfile;

		private boolean sent;

		private Exception exception;

		private boolean completed;

		public SendThread(MessageProxy messageProxy, UserProfile userProfile) {
			this.messageProxy = messageProxy;
			this.userProfile = userProfile;
		}

		public void run() {
			// completed is set only after doSend returns, and before notify, so the waiting caller
			// sees the final sent and exception values.
			doSend();
			completed = true;
			synchronized (lock) {
				lock.notify();
			}
		}

		public boolean isSent() {
			return sent;
		}

		public boolean isCompleted() {
			return completed;
		}

		public Exception getException() {
			return exception;
		}

		private void doSend() {
			// Resolves the recipient, writes the proxy into a new JMS object message stamped with
			// the session ID, sends it and commits. registerFileSent is called only after the
			// commit.
			Parameters.checkNullPointer(messageProxy, MessageProxy.class, "messageProxy");

			IMessaging messaging = userProfile.getMessaging();
			try {
				String recipient = ROUTING.getRecipientMailbox(messaging, messageProxy);

				Message jmsMessage = messaging.createObjectMessage();
				messageProxy.setSessionID(messaging.getSessionID());
				messageProxy.toMessage(jmsMessage);

				// An acknowledgement is read back into a plain MessageProxy and written into a
				// fresh message, so what is sent is the plain MessageProxy form of what the
				// acknowledgement wrote.
				if (messageProxy instanceof AcknowledgementProxy) {
					MessageProxy acknowledgementProxy = new MessageProxy();
					acknowledgementProxy.fromMessage(jmsMessage);

					// re-create the message from a plain MessageProxy
					jmsMessage = messaging.createObjectMessage();
					acknowledgementProxy.toMessage(jmsMessage);
				}

				messaging.sendMessage(jmsMessage, recipient);
				messaging.commitSend();

				sent = true;

			} catch (Exception exp) {
				LOG.error("Hms6Agent.SendThread.doSend(): failed to send a message.", exp);
				// Only messaging failures roll back the send; other failures just record the
				// exception.
				if (exp instanceof MessagingException) {
					try {
						messaging.rollbackSend();
					} catch (MessagingException roolbackEx) {
						LOG.debug("Hms6Agent.SendThread.doSend(): messaging.rollback() failed.", roolbackEx);
					}
				}

				exception = exp;
				sent = false;
				// Returns before registerFileSent, so a message that was not sent is never
				// registered as sent.
				return;
			}

			try {
				hmsConnManager.registerFileSent(userProfile, messageProxy);
			} catch (Exception exp) {
				LOG.error("Hms6Agent.SendThread.doSend(): " + "ServerConnectionManager.registerFileSent() failed," + "after successfully sending a message", exp);

				// sent stays true here, which sendMessage reports as a message that was sent but
				// needs the connection reopened.
				exception = exp;
			}
		}
	}

	/**
	 * Manual run of the agent: builds an openConnection request, loads a user profile from a fixed
	 * path, sets a passphrase if the profile has none, opens the connection, receives one message,
	 * prints the reply and its decoded body, and closes. Any exception is logged at debug level
	 * and printed.
	 */
	public static void main(String[] args) {

		Hms6Agent agent = new Hms6Agent();
		try {
			ZalnorenOnlineMessage request = new ZalnorenOnlineMessage();
			ZalnorenCommand comElem = new ZalnorenCommand();
			comElem.setCommand("openConnection");
			request.setZalnorenCommand(comElem);
			ZalnorenUser userElem = new ZalnorenUser();
			userElem.setEDIAccountName("testuser");
			userElem.setPassword("changeme");
			request.setZalnorenUser(userElem);
			ZalnorenMessage msgelem = new ZalnorenMessage();
			Sender sender = new Sender();
			sender.setEDIAccount("testuser");
			msgelem.setSender(sender);
			msgelem.setRecipient("testuser");
			msgelem.setMessageID("openconneciton9999");
			msgelem.setMessageBody(Base64.encode("open connection request".getBytes()));

			request.setZalnorenMessage(msgelem);

			UserProfile userProfile = new UserProfile("testuser", FileUtils.getFixedPath("testuser.profile"));
			char[] passphrase = userProfile.getPassphrase();
			if ((passphrase == null) || (passphrase.length == 0)) {
				userProfile.setPassphrase(new char[] { 'c', 'h', 'a', 'n', 'g', 'e', 'm', 'e' });
			}
			agent.openConnection(userProfile, "");
			System.out.println("open connection executed successfully.");

			ZalnorenOnlineMessage receiveRes = agent.receive(request, userProfile);

			System.out.println(receiveRes.toString());
			System.out.println("Decoded message body:");
			System.out.println(new String(receiveRes.getZalnorenMessage().getDecodedMessageBody()));

			agent.closeConnection(userProfile);

		} catch (Exception e) {
			LOG.debug("Error when sending request to HealthPac.", e);
			e.printStackTrace();
		}
	}
}
