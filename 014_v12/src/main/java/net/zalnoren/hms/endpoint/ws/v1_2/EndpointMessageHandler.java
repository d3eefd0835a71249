package net.zalnoren.hms.endpoint.ws.v1_2;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.NotSerializableException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import net.zalnoren.common.security.SimpleHashUtils;
import net.zalnoren.hms.endpoint.ws.ConversionToProxyError;
import net.zalnoren.hms.endpoint.ws.IHMSEndpointMessageConverter;
import net.zalnoren.hms.endpoint.ws.IHMSEndpointMessageHandler;
import net.zalnoren.hms.endpoint.ws.IHMSEndpointRequestMessage;
import net.zalnoren.hms.endpoint.ws.IHMSEndpointResponseMessage;
import net.zalnoren.hms.endpoint.ws.InvalidMessageError;
import net.zalnoren.hms.endpoint.ws.UnableToSendError;
import net.zalnoren.hms.endpoint.ws.UnexpectedSoftwareError;
import net.zalnoren.hms.endpoint.ws.WSError;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.connection.global.ConnectionClient;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.ConfigurationException;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.ConstructionException;
import nz.co.aldazo.hms2.exception.EncryptionException;
import nz.co.aldazo.hms2.exception.FileSizeRestrictionException;
import nz.co.aldazo.hms2.exception.InvalidEDIAccountException;
import nz.co.aldazo.hms2.exception.MessageParsingException;
import nz.co.aldazo.hms2.exception.MessageStoreException;
import nz.co.aldazo.hms2.exception.MessageValidationException;
import nz.co.aldazo.hms2.exception.OperationFailedException;
import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.exception.UnknownMailboxException;
import nz.co.aldazo.hms2.messaging.DefaultMessageStore;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.messaging.MessageStore;
import nz.co.aldazo.hms2.processor.MessageProcessor;

import org.apache.commons.lang.StringUtils;

public class EndpointMessageHandler implements IHMSEndpointMessageHandler {

	public static final int TYPE_REQUEST = 0;
	public static final int TYPE_RESPONSE_ACK = 1;
	public static final int TYPE_RESPONSE_NACK = 2;

	SimpleHashUtils hashUtils = new SimpleHashUtils(
			("HASH_KEY_PLACEHOLDER").getBytes());

	/**
	 * A message proxy representing the Interchange.
	 */
	private MessageProxy messageProxy;

	/**
	 * The connection client handed to the message processor.
	 */
	private ConnectionClient connectionClient;

	/**
	 * A converter from IHMSEndpointMessage to MessageProxy.
	 */
	private IHMSEndpointMessageConverter converter;

	/**
	 * A message processor for processing incoming and outgoing messages.
	 */
	private MessageProcessor messageProcessor;

	/**
	 * The message store.
	 */
	private DefaultMessageStore messageStore;

	/**
	 * the max file size allowed
	 */
	private long maxMessageSize;

	/**
	 * Holds debugging information
	 */
	private StringBuffer debugLogBuffer;

	/**
	 * is debug enabled
	 */
	private boolean debugEnabled;

	private boolean storeRejectedMessage = Utils.getBooleanValue(
			SystemProfile.getProfileSetting("messagestore.store.rejected.message"),
			true);

	public void handleRequestMessage(UserProfile userProfile, IHMSEndpointRequestMessage requestMessage)
			throws UnexpectedSoftwareError, UnableToSendError, InvalidMessageError {
		handleRequestMessage(userProfile, requestMessage, TYPE_REQUEST);
	}

	/**
	 * Processes, stores and archives a SendRequestMessage.
	 * @param userProfile
	 * @param requestMessage
	 * @param type indicate the type of this message type
	 * @throws UnexpectedSoftwareError
	 * @throws UnableToSendError
	 * @throws InvalidMessageError
	 */
	public void handleRequestMessage(UserProfile userProfile,  IHMSEndpointRequestMessage requestMessage, int type) 
			throws UnexpectedSoftwareError, UnableToSendError, InvalidMessageError {
		SendRequestMessage sendRequestMessage = (SendRequestMessage) requestMessage;

		maxMessageSize = Utils.getLongValue(userProfile.getProfileSetting("client.file.size"), 2 * 1024 * 1024);

        processRequestMessage(userProfile, messageStore, sendRequestMessage, type);
        storeMessage(userProfile, messageStore, messageProxy);

        Body body = sendRequestMessage.getBody();
		byte[] clearContent = body.getValue();
		archiveMessage(userProfile, messageProxy, clearContent, sendRequestMessage.getHeader(), type);
	}

	@Override
	public void handleResponseMessage(UserProfile userProfile,
			IHMSEndpointResponseMessage responseMessage) 
					throws UnexpectedSoftwareError, UnableToSendError, InvalidMessageError {

		SendRequestMessage ack = ((SendResponseMessage) responseMessage).getAck();
		if (ack != null) {
			handleRequestMessage(userProfile, ack, TYPE_RESPONSE_ACK);
		}
	}

	/**
	 * Converts the request to a message proxy and processes it.
	 * 
	 * @param userprofile The userprofile.
	 * @param msgStore The message store.
	 * @param request The message.
	 */
	protected void processRequestMessage(UserProfile userprofile, DefaultMessageStore msgStore,
			SendRequestMessage request, int type)
			throws UnexpectedSoftwareError, InvalidMessageError, UnableToSendError {

		MessageSpecManager messageSpecManager = null;
		MessageSpec messageSpec = null;
		byte[] payload = null;

		try {
			logAction("Start processRequestMessage for user " + userprofile.getName());
			messageSpecManager = userprofile.getMessageSpecManager();
			logAction(" - get MessageSpecManager [" + messageSpecManager + "] for user " + userprofile.getName()
					+ " completed.");

			if (converter == null) {
				throw new UnexpectedSoftwareError("The converter is null.");
			}

			messageProxy = converter.convertToHMSMessageProxy(userprofile, request);
			payload = messageProxy.getContent();
			messageProxy.setClearOriginalContent(payload);
			logAction(" - convert to HMS Message Proxy for user " + userprofile.getName() + " completed.");

			messageSpec = messageSpecManager.getMessageSpecByType(messageProxy.getApplicationType());
			logAction(" - get MessageSpec by ApplicationType [" + messageProxy.getApplicationType() + "] for user "
					+ userprofile.getName() + " completed.");

			messageProcessor = messageSpecManager.createMessageProcessor(messageSpec);
			logAction(" - before processing message proxy [" + messageProxy + "] for user " + userprofile.getName()
					+ " after creating MessageProcessor.");
			messageProcessor.setConnectionClient(connectionClient);

			int contentSize = messageProxy.getContentSize();
			long specMaxFileSize = messageSpec.getMaxFileSize();
			if (specMaxFileSize == 0) {
				specMaxFileSize = maxMessageSize;
			}

			if ((specMaxFileSize != -1) && (contentSize > specMaxFileSize)) {
				logAction(" - Message size (" + contentSize + ") greater than maximum message size (" + specMaxFileSize
						+ " bytes) allowed to send");
				throw new FileSizeRestrictionException(
						"Message size (" + contentSize + ") greater than maximum  message size (" + specMaxFileSize
								+ " bytes) allowed to send");
			}

			messageProcessor.process(messageProxy);
			logAction(" - after processing message proxy [" + messageProxy + "] for user " + userprofile.getName()
					+ " completed.");

			byte[] clearOriginalContent = messageProxy.getClearOriginalContent();

			// Keep only a hash of the original content unless rejected messages are stored.
			if (!storeRejectedMessage) {
				byte[] hashedContent = hashUtils.hash(clearOriginalContent);
				messageProxy.setOriginalContent(hashedContent);
				messageProxy.setOriginalContentHashed(true);
			} else {
				messageProxy.setOriginalContent(clearOriginalContent);
				messageProxy.setOriginalContentHashed(false);
			}

			/*
			 * Check the request's header against the processed message.
			 */
			validatePostProcess(request, userprofile, messageProxy);
			logAction(" - validated successfully the Request's header against the header information in the Payload.");
			// END of processRequestMessage
		} catch (FileSizeRestrictionException e) {
			storeErrorMessage(e, messageProxy, userprofile, msgStore, messageSpecManager, messageSpec, payload,
					request.getHeader());
			throw new InvalidMessageError(WSError.getServerErrorCode(e), e);
		} catch (InvalidMessageError e) {
			storeErrorRequest(e, request, messageSpecManager, type);
			throw new InvalidMessageError(WSError.getServerErrorCode(e), e);
		} catch (ConversionToProxyError e) {
			storeErrorRequest(e, request, messageSpecManager, type);
			throw new InvalidMessageError(WSError.getServerErrorCode(e), e);
		} catch (ConstructionException e) {
			storeErrorRequest(e, request, messageSpecManager, type);
			throw new UnexpectedSoftwareError(WSError.getServerErrorCode(e), e);
		} catch (ConnectionException e) {
			throw new UnableToSendError(WSError.getServerErrorCode(e), e);
		} catch (CommunicationException e) {
			throw new UnableToSendError(WSError.getServerErrorCode(e), e);
		} catch (ProcessingException e) {
			storeErrorMessage(e, messageProxy, userprofile, msgStore, messageSpecManager, messageSpec, payload,
					request.getHeader());

			Throwable throwable = e.getCause();
			if (null != throwable) {
				if (throwable instanceof EncryptionException) {
					throw new UnexpectedSoftwareError(WSError.getServerErrorCode(throwable), e);
				} else if (throwable instanceof SecurityException) {
					throw new UnexpectedSoftwareError(WSError.getServerErrorCode(throwable), e);
				} else if (throwable instanceof MessageParsingException) {
					throw new InvalidMessageError(WSError.getServerErrorCode(throwable), e);
				} else if (throwable instanceof MessageValidationException) {
					throw new InvalidMessageError(WSError.getServerErrorCode(throwable), e);
				} else if (throwable instanceof InvalidEDIAccountException) {
					throw new InvalidMessageError(WSError.getServerErrorCode(throwable), e);
				} else if (throwable instanceof UnknownMailboxException) {
					throw new InvalidMessageError(WSError.getServerErrorCode(throwable), e);
				}
				throw new InvalidMessageError(WSError.getServerErrorCode(throwable), e);
			}
			throw new InvalidMessageError(WSError.getServerErrorCode(e), e);
		} catch (Exception e) {
			storeErrorMessage(e, messageProxy, userprofile, msgStore, messageSpecManager, messageSpec, payload,
					request.getHeader());
			throw new UnexpectedSoftwareError(WSError.getServerErrorCode(e), e);
		}
	}

	/**
	 * Store the message as specified in the message store strategy.
	 * 
	 * @param userProfile The userprofile.
	 * @param messageStore The message store.
	 * @param messageProxy The message to be stored.
	 */
	protected void storeMessage(UserProfile userProfile, DefaultMessageStore messageStore,
			MessageProxy messageProxy) 
					throws UnexpectedSoftwareError, UnableToSendError {
		try {
			MessageSpecManager messageSpecManager = userProfile.getMessageSpecManager();

			if (messageSpecManager == null) {
				throw new OperationFailedException("The user profile's messageSpecManager is null.");
			}
			if (messageSpecManager.getSendDirectory() == null) {
				throw new ConfigurationException("The send directory is not configured properly.");
			}
			if (messageStore == null) {
				throw new UnexpectedSoftwareError("The message store is null.");
			}

			logAction("Start storeMessage for user " + userProfile.getName());
			URL sendDirectoryURL = messageStore.convertToURL(messageSpecManager.getSendDirectory());
			logAction(" - convert " + messageSpecManager.getSendDirectory() + " to URL [" + sendDirectoryURL.toString()
					+ "] for user " + userProfile.getName() + " completed.");

			String sendDirectory = FileUtils.getPath(sendDirectoryURL);
			logAction(" - getPath from " + sendDirectoryURL + " to [" + sendDirectory + "] for user "
					+ userProfile.getName() + " completed.");

			String filename = "ws" + MessageProxy.createMessageID();
			if (StringUtils.isBlank(messageProxy.getFilename())) {
				messageProxy.setFilename(filename);
			}
			logAction(" - get Interconnect filename [" + filename + "] for user " + userProfile.getName()
					+ " completed.");

			URL filePath = messageStore.convertToURL(sendDirectory, filename);
			logAction(" - convert [" + sendDirectory + "],[" + filename + "] to URL [" + filePath.toString()
					+ "] for user " + userProfile.getName() + " completed.");

			filePath = messageStore.store(FileUtils.serialize(messageProxy), filePath);
			logAction(" - store messageproxy [" + messageProxy + "] to [" + filePath + "] for user "
					+ userProfile.getName() + " completed.");
		} catch (MalformedURLException e) {
			throw new UnexpectedSoftwareError(WSError.getServerErrorCode(e), e);
		} catch (NotSerializableException e) {
			throw new UnexpectedSoftwareError(WSError.getServerErrorCode(e), e);
		} catch (IOException e) {
			throw new UnexpectedSoftwareError(WSError.getServerErrorCode(e), e);
		} catch (OperationFailedException e) {
			throw new UnexpectedSoftwareError(WSError.getServerErrorCode(e), e);
		} catch (ConfigurationException e) {
			throw new UnexpectedSoftwareError(WSError.getServerErrorCode(e), e);
		} catch (MessageStoreException e) {
			throw new UnableToSendError(WSError.getServerErrorCode(e), e);
		} catch (Throwable e) {
			throw new UnexpectedSoftwareError(WSError.getServerErrorCode(new Exception(e)), e);
		}
	}

	/**
	 * Stores a copy of the message in the archive if configured to do so.
	 * 
	 * @param userProfile the user profile .
	 * @param messageProxy the message proxy
	 * @param data the message
	 */
	protected void archiveMessage(UserProfile userProfile, MessageProxy messageProxy, byte[] data, Header header, int type) {
		MessageSpecManager messageSpecManager = userProfile.getMessageSpecManager();
		MessageSpec messageSpec = messageSpecManager.getMessageSpecByType(messageProxy.getApplicationType());

		if (messageSpec.isProcessArchiveEnabled()) {
			String filename = messageProxy.getFilename();

			try {
				logAction(" - start Archiving for user " + userProfile.getName());
				MessageStore messageStore = userProfile.getMessageStore();
				URL archivedFile = messageStore.convertToURL(messageSpec.getProcessArchiveDirectory(), filename);
				archivedFile = messageStore.store(data, archivedFile);
				logAction(" - archive data to [" + archivedFile.toString() + "] for user " + userProfile.getName()
				+ " completed.");
			} catch (Exception exception) {
				if (type == TYPE_REQUEST) {
					logError("Unable to archive an outgoing Message Exchange request payload "
							+ " to '" + messageSpec.getProcessArchiveDirectory()+ "': " + messageProxy, 
							exception, null);
				} else if (type == TYPE_RESPONSE_ACK) {
					Log.getDefaultErrorLog().log("Unable to archive an Message Exchange response payload "
							+ " to '" + messageSpec.getProcessArchiveDirectory()+ "': " + messageProxy, 
							exception);
				} else if (type == TYPE_RESPONSE_NACK) {
					Log.getDefaultErrorLog().log("Unable to archive an Message Exchange negative response payload "
							+ " to '" + messageSpec.getProcessArchiveDirectory()+ "': " + messageProxy, 
							exception);
				} else {
					logError("Unable to archive an outgoing Message Exchange request payload "
							+ " to '" + messageSpec.getProcessArchiveDirectory()+ "': " + messageProxy, 
							exception, null);
				}
			}
		}
	}

	/**
	 * After processing the message, let the converter compare the request's header
	 * with the processed message.
	 * @param sendRequestMessage The SOAP Request message
	 * @param userprofile The userprofile
	 * @param messageProxy The messagProxy
	 * 
	 * @throw InvalidMessageError if the header does not match the processed message.
	 * @throw CommunicationException
	 * @throw ConnectionException
	 */
	protected void validatePostProcess(SendRequestMessage sendRequestMessage, UserProfile userprofile, 
			MessageProxy messageProxy)
					throws InvalidMessageError, CommunicationException, ConnectionException {
		converter.compareHeader(userprofile, sendRequestMessage, messageProxy, connectionClient);
	}

	// ===========================================================================================
	// Error messages and Error Request

	/**
	 * Store a rejected message into the Process Error Directory.
	 * 
	 * @param th
	 *            The original exception thrown for the invalid message.
	 * @param msgProxy
	 *            The original outgoing message.
	 * @param userProfile
	 *            The user profile.
	 * @param msgStore
	 *            The message store of the Invalid message.
	 * @param managerSpecManager
	 *            the manager spec Manager.
	 * @param messageSpec
	 *            The original message spec representing the process error
	 *            directory.
	 */
	private void storeErrorMessage(Throwable th, MessageProxy msgProxy, UserProfile userProfile,
			DefaultMessageStore msgStore, MessageSpecManager managerSpecManager, MessageSpec messageSpec,
			byte[] payload, Header header) 
					throws UnexpectedSoftwareError, UnableToSendError {
		if (!storeRejectedMessage) {
			return;
		}

		/* handle error during processing the request */
		if ((messageSpec != null) && (messageSpec.getApplicationType() != null)) {
			if (th instanceof FileSizeRestrictionException) {
				saveErrorMessage(messageSpec.getProcessErrorDirectory(), msgProxy, userProfile, msgStore, payload);
			} else if (th instanceof ProcessingException) {
				saveErrorMessage(messageSpec.getProcessErrorDirectory(), msgProxy, userProfile, msgStore, payload);
			} else {
				saveErrorMessage(messageSpec.getProcessErrorDirectory(), msgProxy, userProfile, msgStore, payload);
			}
		} else {
			/* no message spec known: use the send error directory */
			saveErrorMessage(managerSpecManager.getSendErrorDirectory(), msgProxy, userProfile, msgStore, payload);
		}
		// END of storeErrorMessage()
	}

	/**
	 * Store a invalid message.
	 * 
	 * @param directory
	 *            The path to be stored.
	 * @param msgProxy
	 *            The original message.
	 * @param userProfile the user profile.
	 * @param msgStore The mesage store.
	 */
	private void saveErrorMessage(String directory, MessageProxy msgProxy, UserProfile userProfile,
			DefaultMessageStore msgStore, byte[] payload) 
					throws UnexpectedSoftwareError, UnableToSendError {
		try {
			if ((msgProxy == null) || (payload == null)) {
				return;
			}

			if (msgStore == null) {
				logAction("Save Invalid Message - the message store is null. The message store has not been set.");
				return;
			}

			URL directoryURL = msgStore.convertToURL(directory);
			logAction("Save Invalid Message - convert " + directory + " to URL [" + directoryURL.toString()
					+ "] for user " + userProfile.getName() + " completed.");

			if (!directoryURL.getProtocol().equalsIgnoreCase("file")) {
				throw new MessageStoreException(
						"Unable to save invalid message to destination path [" + directoryURL.toString() + "].");
			}

			String directoryPath = FileUtils.getPath(directoryURL);
			logAction(" - save Invalid Message - getPath from " + directoryURL + " to [" + directoryPath + "] for user "
					+ userProfile.getName() + " completed.");


			String filename = "ws" + MessageProxy.createMessageID();
			if (StringUtils.isBlank(msgProxy.getFilename())) {
				msgProxy.setFilename(filename);
			}
			logAction(" - save Invalid Message - get Interconnect filename [" + filename + "] for user "
					+ userProfile.getName() + " completed.");

			URL filePath = msgStore.convertToURL(directoryPath, filename);
			logAction(" - save Invalid Message - convert [" + directoryPath + "],[" + filename + "] to URL ["
					+ filePath.toString() + "] for user " + userProfile.getName() + " completed.");

			msgStore.store(payload, filePath);
			logAction(" - save Invalid Message - store messageproxy [" + msgProxy + "] to [" + filePath + "] for user "
					+ userProfile.getName() + " completed.");
		} catch (MalformedURLException e) {
			throw new UnexpectedSoftwareError(WSError.getServerErrorCode(e), e);
		} catch (IOException e) {
			throw new UnexpectedSoftwareError(WSError.getServerErrorCode(e), e);
		} catch (MessageStoreException e) {
			throw new UnableToSendError(WSError.getServerErrorCode(e), e);
		} catch (Throwable e) {
			throw new UnexpectedSoftwareError(WSError.getServerErrorCode(new Exception(e)), e);
		}
	}

	/**
	 * To store a rejected message request to the send error folder
	 * @param th It is Throwable. 
	 * @param request It is the original outgoing SOAP request message.
	 * @param managerSpecManager The message specification manager.
	 * @param type The type of the message (request, acknowledgement or negative acknowledgement).
	 */

	public void storeErrorRequest(Throwable th, SendRequestMessage request, 
			MessageSpecManager managerSpecManager, int type)
					throws UnexpectedSoftwareError {
		if (!storeRejectedMessage) {
			return;
		}

		try {

			if (managerSpecManager == null) {
				throw new UnexpectedSoftwareError("The user profile's messageSpecManager is null.");
			}

			if (managerSpecManager.getSendErrorDirectory() == null) {
				throw new UnexpectedSoftwareError("The send error directory is not configured properly.");
			}

			String pathnameStored = null;
			if (th instanceof InvalidMessageError) {
				pathnameStored = saveErrorRequest(request, managerSpecManager.getSendErrorDirectory());
			} else if (th instanceof ConversionToProxyError) {
				pathnameStored = saveErrorRequest(request, managerSpecManager.getSendErrorDirectory());
			}

			if (pathnameStored != null) {
				if (type == TYPE_REQUEST) {
					logAction(" - save Error SendRequestMessage to file [" + pathnameStored + "] for user "
							+ managerSpecManager.getUserProfile().getName() + " successfully.");
				} else if (type == TYPE_RESPONSE_ACK && Debug.isDebugMode(this)) {
					Debug.debug("A rejected SOAP acknowledgement response is succesfully stored "
							+ "to its send error folder [" + pathnameStored + "] for user '"
							+ managerSpecManager.getUserProfile().getName() + "'.");
				} else if (type == TYPE_RESPONSE_NACK && Debug.isDebugMode(this)) {
					Debug.debug("A rejected SOAP negative acknowledgement response is succesfully stored "
							+ "to its send error folder [" + pathnameStored + "] for user '"
							+ managerSpecManager.getUserProfile().getName() + "'.");
				}
			}
		} catch (Throwable error) {
			if (type == TYPE_REQUEST) {
				logError("Unable to store an outgoing rejected SOAP request message to its send error folder", 
						error, request.getHeader());
			} else if (type == TYPE_RESPONSE_ACK) {
				Log.getDefaultErrorLog().log("Unable to store a rejected SOAP acknowledgement response "
						+ "to its send error folder: " + (request.getHeader() == null ? "" : request.getHeader()), 
						error);
			} else if (type == TYPE_RESPONSE_NACK) {
				Log.getDefaultErrorLog().log("Unable to store a rejected SOAP negative acknowledgement response "
						+ "to its send error folder " + (request.getHeader() == null ? "" : request.getHeader()), 
						error);
			} else {
				logError("Unable to store a rejected SOAP request message to its send error folder", 
						error, request.getHeader());
			}
		}
		// END of storeErrorRequest
	}


	private String saveErrorRequest(SendRequestMessage request, String destination) 
			throws UnexpectedSoftwareError {
		// marshal the request as XML into a uniquely named file in the destination directory
		try {
			JAXBContext jc = JAXBContext.newInstance(this.getClass().getPackage().getName());
			Marshaller marshaller = jc.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			File file = FileUtils.createUniqueFile(FileUtils.getFixedPath(destination),
					"req" + System.currentTimeMillis());
			FileWriter writer = new FileWriter(file, false);
			try {
				marshaller.marshal(request, writer);
			} finally {
				writer.close();
			}
			return file.getAbsolutePath();
		} catch (Throwable th) {
			throw new UnexpectedSoftwareError(WSError.getServerErrorCode(new Exception(th)) + th.getMessage(), th);
		}
	}


	// ===========================================================================================
	// Logging Methods

	/**
	 * Logs an event at severe level.
	 * 
	 * @param message
	 *            a description of the event.
	 * @param ex
	 *            the cause exception of the event.
	 * @param header The Message Exchange header information that is being processed.
	 */
	private void logError(String message, Throwable ex, Header header) {
		Log log = Log.getDefaultErrorLog();
		if (header != null) {
			log.log(WSError.getServerErrorCode(ex) + " " + message + " for message with header: "
					+ System.getProperty("line.separator") + header, ex);
		} else {
			log.log(WSError.getServerErrorCode(ex) + " " + message, ex);
		}
	}

	/**
	 * Appends an action to the debug log buffer when debugging is enabled.
	 * 
	 * @param message
	 *            a description of the event.
	 */
	private void logAction(String message) {
		if (isDebugEnabled() && (debugLogBuffer != null)) {
			debugLogBuffer = debugLogBuffer.append(message + "\n");
		}
	}

	// ===========================================================================================
	// Setters and Getters.

	/**
	 * Set the IHMSEndpointMessageConverter.
	 * 
	 * @param converter
	 *            the IHMSEndpointMessageConverter.
	 */
	public void setIHMSEndpointMessageConverter(IHMSEndpointMessageConverter converter) {
		this.converter = converter;
	}

	/**
	 * Obtain the IHMSEndpointMessageConverter.
	 * 
	 * @return the IHMSEndpointMessageConverter.
	 */
	public IHMSEndpointMessageConverter getIHMSEndpointMessageConverter() {
		return converter;
	}

	/**
	 * Sets the DefaultMessageStore used by this handler.
	 * 
	 * @param messageStore
	 *            The messageStore
	 */
	public void setDefaultMessageStore(DefaultMessageStore messageStore) {
		this.messageStore = messageStore;
	}

	/**
	 * Obtain the DefaultMessageStore used by this handler.
	 * 
	 * @return messageStore The messageStore
	 */
	public DefaultMessageStore getDefaultMessageStore() {
		return messageStore;
	}

	/**
	 * Sets the ConnectionClient used by this handler.
	 * 
	 * @param connectionClient
	 *            The ConnectionClient.
	 */
	public void setConnectionClient(ConnectionClient connectionClient) {
		this.connectionClient = connectionClient;
	}

	/**
	 * Gets the ConnectionClient used by this handler.
	 * 
	 * @return ConnectionClient The ConnectionClient. <code>null</code> if the
	 *         ConnectionClient was not set.
	 */
	public ConnectionClient getConnectionClient() {
		return this.connectionClient;
	}

	/**
	 * Gets the messageProcessor used by this handler.
	 * 
	 * @return messageProcessor The MessageProcessor. <code>null</code> if no
	 *         message has been processed yet.
	 */
	public MessageProcessor getMessageProcessor() {
		return messageProcessor;
	}


	/**
	 * set the max message size
	 * 
	 * @param maxMessageSize The max Message Size
	 */
	public void setMaxMessageSize(long maxMessageSize) {
		this.maxMessageSize = maxMessageSize;
	}

	/**
	 * Sets the buffer used to maintain the debugging log information
	 * @param debugLogBuffer the buffer
	 */
	public void setDebugLogBuffer(StringBuffer debugLogBuffer) {
		this.debugLogBuffer = debugLogBuffer;
	}

	/**
	 * Obtains the buffer used to maintain the debugging log information
	 * @return the buffer used to maintain the debugging log information
	 */
	public StringBuffer getDebugLogBuffer() {
		return debugLogBuffer;
	}

	/**
	 * Set whether debug logging is enabled.
	 * @param debugEnabled <code>true</code> if debugging is enabled, 
	 * <code>false</code> otherwise.
	 */
	public void setDebugEnabled(boolean debugEnabled) {
		this.debugEnabled = debugEnabled;
	}

	/**
	 * Determines whether debug logging is enabled.
	 * @return  <code>true</code> if debugging is enabled, 
	 * <code>false</code> otherwise.
	 */
	public boolean isDebugEnabled() {
		return debugEnabled;
	}

	/**
	 * get the MessageProxy
	 * @return the MessageProxy
	 */
	public MessageProxy getMessageProxy() {
		return messageProxy;
	}

	/**
	 * set the MessageProxy
	 * @param messageProxy the MessageProxy to set
	 */
	public void setMessageProxy(MessageProxy messageProxy) {
		this.messageProxy = messageProxy;
	}

}
