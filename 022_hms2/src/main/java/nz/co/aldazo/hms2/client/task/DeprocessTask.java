package nz.co.aldazo.hms2.client.task;

import java.io.IOException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;

import net.zalnoren.hms.endpoint.ws.WSError;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.AdminMessagingData;
import nz.co.aldazo.hms2.client.IError;
import nz.co.aldazo.hms2.client.MessagingData;
import nz.co.aldazo.hms2.client.ProcessSummary;
import nz.co.aldazo.hms2.client.standard.StandardClient;
import nz.co.aldazo.hms2.connection.global.request.ConnectionResultDetailData;
import nz.co.aldazo.hms2.connection.global.response.MessagingConstant;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.EncryptionException;
import nz.co.aldazo.hms2.exception.ExceedMaxLengthRestrictedFileException;
import nz.co.aldazo.hms2.exception.HMSException;
import nz.co.aldazo.hms2.exception.HMSExceptionUtils;
import nz.co.aldazo.hms2.exception.InvalidMessageStoreException;
import nz.co.aldazo.hms2.exception.MessageStoreException;
import nz.co.aldazo.hms2.exception.MessageStoreWriteException;
import nz.co.aldazo.hms2.exception.MessagingExpiryException;
import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.exception.ProfileException;
import nz.co.aldazo.hms2.exception.RestrictedFileException;
import nz.co.aldazo.hms2.exception.UnexpectedMessageStoreException;
import nz.co.aldazo.hms2.messaging.AcknowledgementProxy;
import nz.co.aldazo.hms2.messaging.DefaultMessageStore;
import nz.co.aldazo.hms2.messaging.HttpMapper;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.messaging.MessageStore;
import nz.co.aldazo.hms2.processor.CertificateMessageProcessor;
import nz.co.aldazo.hms2.processor.MessageProcessor;
import nz.co.aldazo.hms2.security.ChecksumManager;
import nz.co.aldazo.hms2.security.EncryptorFactory;
import nz.co.aldazo.hms2.security.GRAKeyManager;
import nz.co.aldazo.hms2.security.IEncryptor;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

public class DeprocessTask extends ProcessTaskBase {

	@Override
	public void perform() {

		startTask();

		UserProfile[] userProfiles = getActiveUserProfiles();
		// nothing to do when there are no active profiles
		if(hasNoProfiles(userProfiles)) {
			finishIdle();
			if(ProcessTaskBase.sharedFlag == 0) {
				return;
			}
		}

		processProfiles(userProfiles);
	}

	private void processProfiles(UserProfile[] profiles) {
		int taskId = userInterface.showTask(strings[32]);

		// gather relevant messages
		Map balance = collectPendingMessages(profiles);
		int totalMessages = ((Integer)balance.get(strings[14])).intValue();
		userInterface.updateTask(taskId, true);

		// messages relevant to the admin part should be processed first
		processAdminMessages(balance);

		if(isZero(totalMessages)) {
			finishEmpty();
		} else if(isCancelled()){
			cancelTask();
		} else {
			finishTask(deprocessProfiles(profiles, taskId, balance, totalMessages));
		}
	}

	private void finishTask(ProcessSummary summary) {
		// the task may be cancelled
		if(isCancelled()) {
			markCancelled(summary);
			if(ProcessTaskBase.sharedFlag == 0) {
				return;
			}
		}

		markCompleted(summary);
	}

	private void markCompleted(ProcessSummary summary) {
		logProcessSummary(strings[55], summary, null);
		if(getState() == 0) {
			setState(1);
		}
	}

	private void markCancelled(ProcessSummary summary) {
		logProcessSummary(strings[54], summary, null);
		setState(3);
	}

	private ProcessSummary deprocessProfiles(UserProfile[] profiles, int taskId, Map balance, int totalMessages) {
		boolean flag = ProcessTaskBase.sharedFlag != 0;
		ProcessSummary summary = new ProcessSummary();

		int progressId = userInterface.showProgress(strings[44], totalMessages);
		for(int i = 0; i < profiles.length && !isCancelled(); i++) {
			UserProfile userProfile = profiles[i];
			deprocessProfile(summary, userProfile, profiles.length, progressId, balance);
			if(flag) {
				break;
			}
		}

		return summary;
	}

	private void deprocessProfile(ProcessSummary summary, UserProfile userProfile, int profileCount, int progressId, Map balance) {
		boolean flag = ProcessTaskBase.sharedFlag != 0;
		if(!getConnectionManager().isConnected(userProfile)) {
			return;
		}

		String user = userProfile.getName();
		String userLogin = getUsername(userProfile);
		String sessionId = getSessionID(userProfile);

		// retrieve the messages to process
		Map map = (Map)balance.get(userProfile);
		if(map == null) {
			return;
		}
		Map messages = (Map)map.get(strings[1]);
		if(messages == null) {
			return;
		}

		// initialise the messaging state
		MessagingData messagingData = new MessagingData();
		messagingData.setMessageStore(userProfile.getMessageStore());
		messagingData.setMessageSpecManager(userProfile.getMessageSpecManager());

		// process each message type followed by its acknowledgements
		MessageSpec[] messageSpecs = userProfile.getMessageSpecManager().getMessageSpecs();
		// no setup - no deprocess
		if(messageSpecs.length == 0) {
			return;
		}

      userInterface.setUsername(user + strings[88] + DotNetNaming.fromDotNetName(userLogin) + ""); //$NON-NLS-1$
		if(profileCount > 1) {
			userInterface.showIndentedText(strings[81] + user + ""); //$NON-NLS-1$
		}
		int totalMessageCount = ((Integer)map.get(strings[9])).intValue();
		int count = 0;
		String type = null;
		int subId = 0;
		int signal = 0;
		for(int i = 0; i < messageSpecs.length * 2 && !isCancelled(); i++) {
			// even passes handle the messages, odd passes their acknowledgements
			messagingData.setMessageSpec(messageSpecs[i / 2]);
			type = (i % 2 == 0 ? messageSpecs[i / 2].getApplicationType() : messageSpecs[i / 2].getApplicationType() + strings[16]);
			URL[] urls;
			try {
				MessageStore messageStore = userProfile.getMessageStore();
				MessageSpecManager messageSpecManager = userProfile.getMessageSpecManager();
				boolean acknowledgementSetUp = false;
				if(type.endsWith(strings[16])) {
					// set up the acknowledgement directory
					messagingData.setDeprocessDirectory(messageStore.convertToURL(messageSpecs[i / 2].getAcknowledgementDirectory()));
					messagingData.setErrorDirectory(messageStore.convertToURL(messageSpecs[i / 2].getAcknowledgementErrorDirectory()));
					acknowledgementSetUp = true;
					if(messageSpecs[i / 2].getAcknowledgementUrl() != null && messageSpecs[i / 2].getAcknowledgementUrl().trim().length() > 0) {
						messagingData.setDeprocessUrl(messageStore.convertToURL(messageSpecs[i / 2].getAcknowledgementUrl()));
						if(flag) {
							acknowledgementSetUp = false;
						}
					}
				}
				if(!acknowledgementSetUp) {
					// set up the deprocess directory
					messagingData.setDeprocessDirectory(messageStore.convertToURL(messageSpecs[i / 2].getDeprocessDirectory()));
					messagingData.setErrorDirectory(messageStore.convertToURL(messageSpecs[i / 2].getDeprocessErrorDirectory()));
					if(messageSpecs[i / 2].getDeprocessUrl() != null && messageSpecs[i / 2].getDeprocessUrl().trim().length() > 0) {
						messagingData.setDeprocessUrl(messageStore.convertToURL(messageSpecs[i / 2].getDeprocessUrl()));
					}
				}
				// set up the directories
				messagingData.setSendDirectory(messageStore.convertToURL(messageSpecManager.getSendDirectory()));
				messagingData.setReceivePendingDirectory(messageStore.convertToURL(messageSpecManager.getReceivePendingDirectory()));
				messagingData.setHttpSendDirectory(messageStore.convertToURL(messageSpecManager.getHttpSendDirectory()));

				// skip the matching message spec when the looked-up spec is configured
				MessageSpec lookupSpec = messageSpecManager.getMessageSpecByName(strings[87]);
				if (lookupSpec != null && messageSpecs[i / 2].getName().equalsIgnoreCase(strings[77]) && !messageSpecs[i / 2].getName().equalsIgnoreCase(strings[87]) && (!flag)) continue;

				// retrieve the relevant list of messages
				List messagesList = (List)messages.get(type);

				// continue if there are no relevant messages or acks
				if((messagesList == null || messagesList.size() == 0) && (!flag)) continue;

				// convert the list to message URLs
				urls = (URL[])(messagesList.toArray(new URL[messagesList.size()]));

				// continue if there are no message URLs
				if(urls.length == 0 && (!flag)) continue;

				messagingData.setMessageProcessor(messageSpecManager.createMessageProcessor(messageSpecs[i / 2]));
			}
			catch (Exception e) {
				logToErrorLog(
                        strings[15]
							+ StandardClient.version
							+ strings[69]
									+ strings[85]
					+ user
					+ strings[83]
					+ type
					+ "", //$NON-NLS-1$
					e,
					sessionId,
					userLogin);
				summary.addMessage(user, strings[52], strings[78] + e.getMessage());
				if(flag) {
					break;
				}
				continue;
			}
			subId = userInterface.showIndentedProgress(type, urls.length);
			signal = 0;
			for(int url = 0; url < urls.length && !isCancelled(); url++) {
				// set the message location
				setMessageUrl(messagingData, urls[url]);
				if(deprocessMessage(summary, messagingData, isWebServiced(messagingData.getMessageStore(), messagingData.getMessageSpec()), false)) {
					summary.addSuccess(user, type);
					updateProgressBars(subId, progressId);
					if(flag) {
						summary.addFailure(user, type);
					}
				} else {
					// failure
					summary.addFailure(user, type);
				}

				// retrieve the message errors
				IError[] errors = messagingData.getErrors();

				// count the messages that reported errors
				if(errors.length > 0) {
					signal++;
				}

				addErrorMessages(summary, user, type, signal, errors, sessionId, userLogin);
				count++;
				if(flag) {
					break;
				}
			}

			if(flag) {
				break;
			}
		}

		// update the connection result data
		ConnectionResultDetailData connected = getConnectionManager().getConnectionResultDetailData(userProfile);
		if(connected != null) {
			connected.setTotalIncomingMsgsToDeprocess(totalMessageCount);
			connected.setIncomingMsgDeprocessedCount(count);
		}

		// check the receive directory after all the message specs have been processed to ensure all messages have been deprocessed
		if (count < totalMessageCount && !isCancelled()) {
			int outstandingMsgCount = totalMessageCount - count;
			userInterface.showIndentedWarning(outstandingMsgCount + strings[86]);

			// get message stores from userProfile
			MessageSpecManager messageSpecManager = userProfile.getMessageSpecManager();
			MessageStore messageStore = messagingData.getMessageStore();
			try {
				// retrieve message files
				URL[] messages2 = messageStore.list(messageStore.convertToURL(messageSpecManager.getReceiveDirectory()));
				URL errorDirectory = messageStore.convertToURL(messageSpecManager.getReceiveErrorDirectory());

				for (URL message: messages2) {
					MessageProxy msgProxy = null;
					String errorDetail = "";
					try {
						// read, deprocess, then move message file from receive to receiveError directory
						msgProxy = (MessageProxy) FileUtils.deserialize(messageStore.retrieve(message));
						String appType = msgProxy.getApplicationType();
						summary.addFailure(user, strings[76] + appType);

						// mark error detail including serviceCategory if any
						String serviceCategory = msgProxy.getServiceCategory();
						errorDetail = strings[68] + appType
								+ strings[72]
								+ (StringUtils.isBlank(serviceCategory) ? "" : (strings[82] + serviceCategory + strings[11])); //$NON-NLS-1$

						try {
							// decrypt the message and store its content in the error directory
							decryptMessage(msgProxy, userProfile);
							URL duplicateDestination = messageStore.store(msgProxy.getContent(), errorDirectory);
							summary.addMessage(user, strings[76] + appType, errorDetail + strings[79] + FileUtils.getPath(duplicateDestination));
							messageStore.remove(message);
						} catch (Throwable t) {
							logDebug(strings[74],t);
							URL duplicateDestination = messageStore.move(message, errorDirectory);
							summary.addMessage(user, strings[76] + appType, errorDetail + strings[84] + FileUtils.getPath(duplicateDestination));
						}
					} catch (Exception e) {
						logToErrorLog(strings[15] + StandardClient.version + strings[69] + strings[85] + user + strings[70], e, sessionId, userLogin);
						summary.addMessage(user, strings[52], strings[78] + e.getMessage());
					}

					// since this is a http application accordingly acknowledgement should be created
					if (msgProxy != null && MessagingConstant.MessagingType.HTTP.toString().equals(msgProxy.getMessagingInterface())) {
						// create and store acknowledgement
						AcknowledgementProxy ack = HttpMapper.toAcknowledgmentProxy(msgProxy,errorDetail);
						URL destination = messagingData.getHttpSendDirectory();
						try {
							storeAcknowledgement(messageStore, destination, ack);
						} catch (Exception e) {
							logDebug(strings[73],e);
							messagingData.addError(strings[71] + msgProxy.getMessageID() + strings[75] + msgProxy.getSender(),e);
						}
					}

					if (flag) {
						break;
					}
				}
			} catch (Exception e) {
				logToErrorLog(strings[15] + StandardClient.version + strings[69] + strings[85] + user + strings[80], e, sessionId, userLogin);
				summary.addMessage(user, strings[52], strings[78] + e.getMessage());
			}
		}
	}

	private void logDebug(String inMessage, Throwable e) {
		if(Debug.isDebugMode(this)) {
			Debug.debug(inMessage, e);
		}
	}

	private void finishEmpty() {
		userInterface.showText(strings[102]);
		logEvent(strings[103]);
		setState(1);
	}

	private boolean isZero(int total) {
		return total == 0;
	}

	private void cancelTask() {
		logEvent(strings[91]);
		setState(3);
	}

	private void finishIdle() {
		userInterface.showText(strings[90]);
		logEvent(strings[89]);
		setState(1);
	}

	private void logEvent(String text) {
		getConfiguration().getEventLog().log(text);
	}

	private boolean hasNoProfiles(UserProfile[] userProfiles) {
		return userProfiles.length == 0;
	}

	private void startTask() {
		setCancelled(false);
		setState(0);
		getConfiguration().getEventLog().log(strings[53]);
	}

	private void updateProgressBars(int subId, int progressId) {
		userInterface.updateProgress(subId);
		userInterface.updateProgress(progressId);
	}

	private void setMessageUrl(MessagingData messagingData, URL url) {
		messagingData.setMessage(url);
		messagingData.setErrors(null);
	}

	private void addErrorMessages(
		ProcessSummary summary,
		String user,
		String type,
		int signal,
		IError[] errors,
		String sessionId,
		String userLogin) {

		boolean flag = ProcessTaskBase.sharedFlag != 0;
		for(int i = 0; i < errors.length; i++) {
			summary.addMessage(user, type, describeError(i, errors, signal));
			if(hasException(errors[i])) {
				logError(
						buildErrorMessage(user, errors[i], type),
						errors[i],
						sessionId,
						userLogin);
			}
			if(flag) {
				break;
			}
		}
	}

	private String buildErrorMessage(String user, IError error, String type) {
		StringBuilder builder = new StringBuilder();
		builder	.append(strings[15])
			.append(StandardClient.version)
			.append(strings[30])
			.append(error.getErrorCode());
		builder	.append(strings[99])
			.append(user)
			.append(strings[100])
			.append(type);
		builder	.append(strings[101])
			.append(error.getMessage());
		return builder.toString();
	}

	private void logError(
		String fullErrorName,
		IError error,
		String sessionId,
		String userLogin) {

		logToErrorLog(
			fullErrorName,
			error.getException(),
			sessionId,
			userLogin);
	}

	private boolean hasException(IError error) {
		return error.getException() != null;
	}

	private String describeError(int i, IError[] errors, int signal) {
		boolean flag = ProcessTaskBase.sharedFlag != 0;
		String message = null;
		if(isZeroCount(i)) {
			message = "" + signal //$NON-NLS-1$
					+ strings[30]
					+ describeErrorMessage(errors[i]);
			if(!flag) {
				return message;
			}
		}
		if(isLastError(i, errors)) {
			message = describeErrorMessage(errors[i])
				+ strings[31]; //$NON-NLS-1$
			if(!flag) {
				return message;
			}
		}
		message = describeErrorMessage(errors[i]);
		return message;
	}

	private boolean isZeroCount(int count) {
		return count == 0;
	}

	private boolean isLastError(int i, IError[] errors) {
		return i == errors.length - 1;
	}

	private String describeErrorMessage(IError error) {
		return error.getMessage()
			+ (error.getException() == null ? "" //$NON-NLS-1$
				: strings[19]
				+ error.getException().getMessage());
	}

	private Map collectPendingMessages(UserProfile[] userProfiles) {
		boolean flag = ProcessTaskBase.sharedFlag != 0;

		// total balance
		Map mapBalance = new HashMap();

		int total = 0;
		int count = 0;
		MessageSpecManager messageSpecManager = null;
		MessageStore messageStore = null;
		MessageProxy messageProxy = null;
		URL[] messages = null;
		URL messageDir = null;
		URL errorDir = null;
		for(int i = 0; i < userProfiles.length; i++) {
			// total & user specific balance
			count = 0;
			Map balance = new HashMap();

			UserProfile userProfile = userProfiles[i];
			mapBalance.put(userProfile, balance);

			String sessionId = getSessionID(userProfile);
			String userLogin = getUsername(userProfile);

			// get message specs from userProfile
			try {
				messageSpecManager = userProfile.getMessageSpecManager();
				messageStore = userProfile.getMessageStore();
			} catch(ProfileException e) {
				if(Debug.isDebugMode(DeprocessTask.this)) {
					Debug.debug(strings[7], e);
				}
				balance.put(strings[9], new Integer(count));
				if(!flag) {
					continue;
				}
			}

			try {
				// find the messages and errors directories
				messageDir = messageStore.convertToURL(messageSpecManager.getReceiveDirectory());
				errorDir = messageStore.convertToURL(messageSpecManager.getReceiveErrorDirectory());

				// retrieve message files
				messages = messageStore.list(messageDir);
			}
			catch (Exception e) {
				logToErrorLog(
                        strings[15]
							+ StandardClient.version
                            + strings[8], e, sessionId, userLogin);
				if(!flag) {
					continue;
				}
			}

			Map messageMap = new HashMap();
			List messagesList = null;
			balance.put(strings[1], messageMap);
			for(int j = 0; j < messages.length; j++) {
				try {
					String messagePath = null;
					String checksum = null;
					try {
						messagePath = FileUtils.getPath(messages[j]);
						if(DefaultMessageStore.RemovalRegister.containsPath(messagePath)) {
							checksum = ChecksumManager.compute(messagePath);
						}
					} catch(Exception e) {
						if(Debug.isDebugMode(DeprocessTask.this)) {
							Debug.debug(strings[3], e);
						}
					}
					// drop messages that are registered for removal
					if(messagePath != null && checksum != null && DefaultMessageStore.RemovalRegister.contains(messagePath, checksum)) {
						messageStore.remove(messages[j]);
						DefaultMessageStore.RemovalRegister.remove(messagePath, checksum);
						if(Debug.isDebugMode(DeprocessTask.this)) {
                            Debug.debug(strings[6] + messagePath + strings[12]);
						}
						if(!flag) {
							continue;
						}
					}

					try {
						messageProxy = (MessageProxy)FileUtils.deserialize(messageStore.retrieve(messages[j]));
					} catch(Exception e) {
						try {
							messageStore.move(messages[j], errorDir);
							logToErrorLog(
								strings[15]
									+ StandardClient.version
									+ strings[17]
									+ strings[4]
									+ FileUtils.getPath(messages[j])
									+ strings[0]
									+ errorDir + strings[11], e, sessionId, userLogin);
						} catch(Exception e2) {
							logToErrorLog(
								strings[15]
									+ StandardClient.version
									+ strings[17]
									+ strings[4]
									+ FileUtils.getPath(messages[j]),
								e,
								sessionId,
								userLogin);
							logToErrorLog(
								strings[15]
									+ StandardClient.version
									+ strings[18]
									+ FileUtils.getPath(messages[j])
									+ strings[5]
									+ errorDir + strings[11], e2, sessionId,
									userLogin);
						}
						if(!flag) {
							continue;
						}
					}

					// add the message URL to the correct list
					String messageType = messageProxy.getApplicationType();
					String baseType = messageType;
					String responseTo = messageProxy.getResponseTo();
					if(responseTo != null && !responseTo.equals("")) { //$NON-NLS-1$
						messageType += strings[16];
					}
					boolean foundSpec = false;
					// check incoming message types first
					MessageSpec[] messageSpecs = messageSpecManager.getMessageSpecs();
					for(int k = 0; k < messageSpecs.length; k++) {
						if(messageSpecs[k].getApplicationType() != null
								&& messageSpecs[k].getApplicationType().equals(baseType)) {
							foundSpec = true;
							break;
						}
						if(flag) {
							break;
						}
					}
					// check admin message types
					boolean adminMessage = false;
					if(!foundSpec) {
						MessageSpec messageSpec = messageSpecManager.getAdminMessageSpec(baseType);
						if(messageSpec != null) {
							AdminMessagingData messageData = new AdminMessagingData();
							messageData.setMessageSpec(messageSpec);
							messageData.setMessageSpecManager(messageSpecManager);
							messageData.setMessageStore(messageStore);
							messageData.setMessageProxy(messageProxy);
							messageData.setErrorDirectory(errorDir);
							messageData.setMessage(messages[j]);
							messageData.setUserProfile(userProfile);
							messagesList = (List)messageMap.get(messageSpec.getApplicationType());
							if(messagesList == null) {
								messagesList = new ArrayList();
								messageMap.put(messageSpec.getApplicationType(), messagesList);
							}
							messagesList.add(messageData);
							adminMessage = true;
						} else {
							if(Debug.isDebugMode(DeprocessTask.this)) {
								Debug.debug(strings[10] + messageType);
							}
						}
					}
					if(!adminMessage) {
						messagesList = (List)messageMap.get(messageType);
						if(messagesList == null) {
							messagesList = new ArrayList();
							messageMap.put(messageType, messagesList);
						}
						messagesList.add(messages[j]);
						count++;
						total++;
					}
				} catch(Exception e) {
					logToErrorLog(
                            strings[15]
								+ StandardClient.version
                                + strings[13]
								+ strings[2]
								+ FileUtils.getPath(messageDir) + "",
							e,
							sessionId,
							userLogin);
				}
				if(flag) {
					break;
				}

			}
			balance.put(strings[9], new Integer(count));
			if(flag) {
				break;
			}
		}

		mapBalance.put(strings[14], new Integer(total));
		return mapBalance;
	}

	/**
	 * Process the message stored at the current message URL of the messaging data (including Ack)
	 *
	 * @param summary the summary receiving the processing messages
	 * @param messagingData the MessageProxy and related data
	 * @param isWebServiced flag to indicate if the message is web-serviced
	 * @param mandatory the flag enabling the expiry check
	 * @return the success flag for the processing of the message
	 */
	protected boolean deprocessMessage(ProcessSummary summary, MessagingData messagingData, boolean isWebServiced, boolean mandatory) {
		boolean flag = ProcessTaskBase.sharedFlag != 0;
		Parameters.checkNullPointer(messagingData, MessagingData.class, strings[59]);
		// retrieve messaging objects
		MessageStore messageStore = messagingData.getMessageStore();
		MessageSpec messageSpec = messagingData.getMessageSpec();
		MessageProcessor messageProcessor = messagingData.getMessageProcessor();
		UserProfile userProfile = messageStore.getUserProfile();
        messageProcessor.setConnectionClient(getConnectionManager().getConnectionClient(userProfile));

		// set up the URLs
		URL message = messagingData.getMessage();

		// create the internal variables
		MessageProxy proxy = null;
		messagingData.setMessageProxy(null);
		messagingData.setErrors(null);

		String baseFilename = String.valueOf(System.currentTimeMillis());
		byte[] rawBytes = null;
		try {
			// deprocess the message
			rawBytes = messageStore.retrieve(message);
			proxy = (MessageProxy)FileUtils.deserialize(rawBytes);

			messagingData.setMessageProxy(proxy);

			String messageFilename = null;
			if(proxy.getFilename() != null && proxy.getFilename().length() != 0) {
				baseFilename = proxy.getFilename();
				messageFilename = proxy.getFilename();
			}

			checkRestrictedFile(baseFilename);

			if(messageSpec.isPrefixEnabled()) {
				baseFilename = getSenderPrefixedFilename(proxy.getSender(), baseFilename);
			}

			if((mandatory && proxy.expired())) {
				throw new MessagingExpiryException(strings[57] + proxy.getExpiryDate());
			}

			// perform the decryption and decompression when it has not already been done
			if(proxy.getDeprocessedLevel() < 3) {
				messageProcessor.deprocess(proxy);
			}

			// use the filename if it has changed during deprocessing
			if( StringUtils.isNotBlank(proxy.getFilename()) && (!proxy.getFilename().equals(messageFilename))) {
				if(messageSpec.isPrefixEnabled() && proxy.getFilename().indexOf(proxy.getSender()) == -1) {
					// prefix the new filename with the sender
					baseFilename = getSenderPrefixedFilename(proxy.getSender(), proxy.getFilename());
					if(flag) baseFilename = proxy.getFilename();
				} else {
					baseFilename = proxy.getFilename();
				}
			}

			// only throws if there is an error
			URL filename = storeMessage(messagingData, baseFilename, isWebServiced);

			// archive the stored message
			archiveMessage(messagingData, isWebServiced, baseFilename, filename);

			// since this is a http app accordingly the acknowledgement also should be stored at
			// the http_send_dir
			if (MessagingConstant.MessagingType.HTTP.toString().equals(proxy.getMessagingInterface())) {
				// mapping with AcknowledgementProxy to store
				AcknowledgementProxy ack = HttpMapper.toAcknowledgmentProxy(proxy,null);
				URL destination = messagingData.getHttpSendDirectory();

				// create and store acknowledgement
				storeAcknowledgement(messageStore, destination, ack);
			}
		}
		catch (Exception e) {
			if(Debug.isDebugMode(this)) {
				Debug.debug(strings[62] + (mandatory ? strings[58] : "") //$NON-NLS-1$
                        + strings[61], e);
			}
			if (proxy != null) {
				// retrieve the related message ID and sender to enhance error message
				String errorCode="";
				if (isWebServiced) errorCode = WSError.getClientErrorCode(e);
				messagingData.addError(
					errorCode,
					errorCode + strings[60] +
                        (mandatory ? strings[58] : "") + //$NON-NLS-1$
                        strings[65]
								+ FileUtils.getPath(message) +
                        strings[63] +
                        proxy.getSender() +
                        strings[64] +
						proxy.getMessageID() + "", //$NON-NLS-1$
					e);
			}
			if(isTemporaryError(e) && moveToPending(messagingData, rawBytes, true, isWebServiced, mandatory, e)) {
				return false;
			}
			// create the acknowledgement & store in the default send directory
			if (isNackStored(e)){
				messagingData.addError("",strings[56],null);
				if(flag) createAndStoreNack(messagingData, isWebServiced, mandatory, e);
			} else {
				createAndStoreNack(messagingData, isWebServiced, mandatory, e);
			}
			storeRejectedMessage(messagingData, isWebServiced, mandatory, baseFilename, e);

			messagingData.setMessageProxy(null);
			return false;
		}

		// mark the message as processed
		createAndStoreAck(messagingData, isWebServiced, mandatory);

		// remove the message from the receive directory
		removeMessageFile(messagingData, isWebServiced);

		try {
			// register the deprocess
			registerDeprocess(summary, userProfile, proxy);
		} catch (Exception e) {
			getConnectionManager().setGcsConnectionErrorOccurred(userProfile, true);
			return true;
		}
		return true;

	}

	private boolean isNackStored(Exception ex) {
		if (ex instanceof InvalidMessageStoreException) {
			InvalidMessageStoreException mse = (InvalidMessageStoreException) ex;
			return mse.isNackReturnedAndStored();
		} else if (ex instanceof UnexpectedMessageStoreException) {
			UnexpectedMessageStoreException ume = (UnexpectedMessageStoreException) ex;
			return ume.isNackReturnedAndStored();
		}
		return false;
	}

	@Override
	protected boolean isTemporaryError(Exception ex) {
		return isStoreWriteError(ex) || isCommunicationError(ex) || isConnectionError(ex);
	}

	private boolean isStoreWriteError(Exception ex) {
		return ex instanceof MessageStoreWriteException;
	}
	
	private boolean isConnectionError(Exception ex) {
		return ex instanceof ConnectionException || ExceptionUtils.indexOfType(ex, ConnectionException.class) != -1;
	}

	private boolean isCommunicationError(Exception ex) {
		return ex instanceof CommunicationException || ExceptionUtils.indexOfType(ex, CommunicationException.class) != -1;
	}

	/**
	 * Create the message delivery acknowledgement and store it in the send directory
	 *
	 * @param messagingData the MessageStore, MessageProcessor and origin of processing data
	 * @param isWebServiced the flag to indicate if the message is web-serviced
	 * @param mandatory the flag passed on from the deprocessing
	 * @return the success flag for the creation and delivery of the acknowledgement
	 */
	protected boolean createAndStoreAck(MessagingData messagingData, boolean isWebServiced, boolean mandatory) {
		// retrieve and initialise messaging objects
		MessageStore messageStore = messagingData.getMessageStore();
		MessageProcessor messageProcessor = messagingData.getMessageProcessor();
		MessageProxy messageProxy = messagingData.getMessageProxy();
		AcknowledgementProxy ack = null;
		try {
			// restore the clear original content
			restoreClearContent(messageProxy);

			// the message was deprocessed ... let's inform the sender
			ack = messageProcessor.createAcknowledgement(messageProxy);
			// stop if the acknowledgement is not required
			if (ack == null) {
				return false;
			}
			URL destination = null;
			if (MessagingConstant.MessagingType.HTTP.toString().equals(messageProxy.getMessagingInterface())) {
				destination = messagingData.getHttpSendDirectory();
				ack.setResponseTo(messageProxy.getMessageID());
				ack.setPayloadId(messageProxy.getPayloadId());
				ack.setOriginalPayloadDigest(messageProxy.getDigest());
				byte[] content = ack.getClearOriginalContent();
				// hash the original content unless rejected messages are stored
				if(!storeRejectedMessage) {
					ack.setOriginalContent( hashUtils.hash( content ) );
					ack.setOriginalContentHashed( true );
					if(ProcessTaskBase.sharedFlag != 0) {
						ack.setOriginalContent(content);
						ack.setOriginalContentHashed(false);
					}
				} else {
					ack.setOriginalContent(content);
					ack.setOriginalContentHashed(false);
				}
			} else {
				destination = messagingData.getSendDirectory();
			}
			storeAcknowledgement(messageStore, destination, ack);
			return true;
		} catch (Exception e) {
			logDebug(strings[93],e);

			// get Clientside Error code
			String errorCode="";
			if (isWebServiced) errorCode = WSError.getClientErrorCode(e);
			// add error to include the sender name and the message ID
			messagingData.addError(
					errorCode,
					errorCode
							+ strings[95]
							+ strings[94] +
                            (mandatory ? strings[37] : "") + //$NON-NLS-1$
                            strings[92]
							+ messageProxy.getMessageID() +
							strings[75] +
							messageProxy.getSender(), e);
		}
		return false;
	}

	private void restoreClearContent(MessageProxy messageProxy) {
		boolean flag = ProcessTaskBase.sharedFlag != 0;
		if( messageProxy.getClearOriginalContent() == null ) {
			byte[] content = messageProxy.getOriginalContent();
			if( content != null ) {
				if ( messageProxy.isOriginalContentHashed() ) {
					messageProxy.setClearOriginalContent(hashUtils.unhash(content));
					if(!flag) {
						return;
					}
				}
				messageProxy.setClearOriginalContent(content);
				if(!flag) {
					return;
				}
			}
			messageProxy.setClearOriginalContent( messageProxy.getContent() );
		}
	}

	/**
	 * Create the negative acknowledgement and store it in the send directory
	 *
	 * @param messagingData the MessageStore, MessageProcessor and origin of processing data
	 * @param isWebServiced the flag to indicate if the method was called from a web service
	 * @param mandatory the flag passed on from the deprocessing
	 * @param exception the exception associated with the denial
	 * @return the success flag for the creation and delivery of the acknowledgement
	 */
	protected boolean createAndStoreNack(MessagingData messagingData, boolean isWebServiced, boolean mandatory, Exception exception) {
		// retrieve and initialise messaging objects
		MessageStore messageStore = messagingData.getMessageStore();
		MessageProcessor messageProcessor = messagingData.getMessageProcessor();
		MessageProxy messageProxy = messagingData.getMessageProxy();
		AcknowledgementProxy ack = null;

		// compose the error description
		String errorMessage = HMSExceptionUtils.createIncomingProcessingErrorMessage(exception);
		try {
			if(messageProxy == null) {
				return false;
			}

			// restore the clear original content
			restoreClearContent(messageProxy);

			// the message failed ... let's inform the sender
			ack = messageProcessor.createNegativeAcknowledgement(messageProxy, exception);
			URL destination;
			if (ack != null) {
				if (MessagingConstant.MessagingType.HTTP.toString().equals(messageProxy.getMessagingInterface())) {
					destination = messagingData.getHttpSendDirectory();
					ack.setResponseTo(messageProxy.getMessageID());
					ack.setPayloadId(messageProxy.getPayloadId());
					ack.setOriginalPayloadDigest(messageProxy.getDigest());
					byte[] content = ack.getClearOriginalContent();
					// hash the original content unless rejected messages are stored
					if(!storeRejectedMessage) {
						ack.setOriginalContent( hashUtils.hash( content ) );
						ack.setOriginalContentHashed( true );
						if(ProcessTaskBase.sharedFlag != 0) {
							ack.setOriginalContent(content);
							ack.setOriginalContentHashed(false);
						}
					} else {
						ack.setOriginalContent(content);
						ack.setOriginalContentHashed(false);
					}
				} else {
					destination = messagingData.getSendDirectory();
				}
			} else if (MessagingConstant.MessagingType.HTTP.toString().equals(messageProxy.getMessagingInterface())) {
				// mapping with AcknowledgementProxy to store
				ack = HttpMapper.toAcknowledgmentProxy(messageProxy,errorMessage);
				destination = messagingData.getHttpSendDirectory();
			} else {
				return false;
			}

			// store the message acknowledgement
			// shorten the filename when it exceeded the maximum length
			if (exception instanceof ExceedMaxLengthRestrictedFileException) {
				shortenAckFilename(ack);
			}
			storeAcknowledgement(messageStore, destination, ack);
			// add error to include the sender name and the message ID
			messagingData.addError(
				"",
            		strings[98]
						+ (mandatory ? strings[37] : "") + //$NON-NLS-1$
                        strings[92]
						+ messageProxy.getMessageID()
						+ strings[75]
						+ messageProxy.getSender(),
				null);
			return true;
		} catch (Exception e) {
			logDebug(strings[73],e);

			// get Clientside Error Code
			String errorCode="";
			if (isWebServiced) errorCode = WSError.getClientErrorCode(e);
			// add error to include the sender name and the message ID
			messagingData.addError(
				errorCode,
					errorCode
						+ strings[97]
						+ strings[96] +
                        (mandatory ? strings[37] : "") + //$NON-NLS-1$
                        strings[92]
						+ messageProxy.getMessageID()
						+ strings[75]
						+ messageProxy.getSender(),
				e);
			// send the error message using http if possible
			if (MessagingConstant.MessagingType.HTTP.toString().equals(messageProxy.getMessagingInterface())) {
				// mapping with AcknowledgementProxy
				ack = HttpMapper.toAcknowledgmentProxy(messageProxy,errorMessage);
				URL destination = messagingData.getHttpSendDirectory();
				try {
					// shorten the filename when it exceeded the maximum length
					if (exception instanceof ExceedMaxLengthRestrictedFileException) {
						shortenAckFilename(ack);
					}
					// create and store acknowledgement
					storeAcknowledgement(messageStore, destination, ack);
				} catch (Exception exp) {
					logDebug(strings[73],exp);
					// add error to include the sender name and the message ID
					messagingData.addError(
						errorCode,
							errorCode
									+ strings[71]
							+ messageProxy.getMessageID()
							+ strings[75]
							+ messageProxy.getSender(),
						exp);
				}
			}
		}
		return false;
	}

	private void storeAcknowledgement(MessageStore messageStore, URL destination, AcknowledgementProxy ack) throws IOException, MessageStoreException {
		byte[] bytes = FileUtils.serialize(ack);
		messageStore.store(bytes, destination);
	}

	/** Returns true when the message content cannot be decrypted, so the original file should be kept. */
	private boolean isUndecryptable(MessagingData messagingData, Exception e) {
		MessageProxy messageProxy = messagingData.getMessageProxy();
		if (messageProxy == null) {
			return true;
		}
		if (ExceptionUtils.indexOfType(e, EncryptionException.class) != -1) {
			return true;
		}
		try {
			if(messageProxy.getDeprocessedLevel() < 2) {
				messagingData.getMessageProcessor().decryptAndDecompress(messageProxy);
			}
		} catch (Exception ex) {
			return true;
		}
		return false;
	}

	/**
	 * Store the rejected message in the error directory, or remove it when rejected messages are not kept
	 *
	 * @param messagingData the MessageStore, MessageProcessor and origin of processing data
	 * @param isWebServiced the flag to indicate if the message is web-serviced
	 * @param mandatory the flag passed on from the deprocessing
	 * @param fileName the name of the file to store
	 * @param e the exception that caused the rejection
	 */
	protected void storeRejectedMessage(MessagingData messagingData, boolean isWebServiced, boolean mandatory, String fileName, Exception e) {
		// discard message when not required
		if(!storeRejectedMessage) {
			removeMessageFile(messagingData, isWebServiced);
			return;
		}

		// retrieve and initialise messaging objects
		MessageStore messageStore = messagingData.getMessageStore();
		MessageSpec messageSpec = messagingData.getMessageSpec();
		URL message = messagingData.getMessage();
		URL errorDirectory = messagingData.getErrorDirectory();
		MessageProxy messageProxy = messagingData.getMessageProxy();
		URL error = null;
		try {
			if( e instanceof RestrictedFileException ) {
				error = messageStore.convertToURL(errorDirectory.toString() , fileName + strings[39]);
			}else {
				error = messageStore.convertToURL(errorDirectory.toString() , fileName);
			}
			// try moving the message to the error directory
			if(isUndecryptable(messagingData, e)) {
				try {
					// move the message to the error directory
					error = messageStore.move(message, error);
					messagingData.addError((mandatory ? strings[40] : strings[34])
							+ strings[36]
							+ FileUtils.getPath(error) + "", null); //$NON-NLS-1$
					return;
				} catch (Exception ex) {
					if (Debug.isDebugMode(this)) {
						Debug.debug(strings[42], ex);
					}

					String uploadErrorDirectory = null;
					// retrieve the appropriate error directory for errored incoming messages
					if (messagingData.isReceivedFromQuantum()) {
						uploadErrorDirectory = messageSpec.getMessageSpecManager().getReceiveUploadErrorDirectory();
					} else { // for all other apps
						uploadErrorDirectory = messageSpec.getMessageSpecManager().getReceiveErrorDirectory();
					}
					error = messageStore.convertToURL(uploadErrorDirectory, fileName);
					error = messageStore.move(message,error);
					messagingData.addError((mandatory ? strings[40] : strings[34])
							+ strings[41]
							+ FileUtils.getPath(error) + "", null); //$NON-NLS-1$
					if(ProcessTaskBase.sharedFlag == 0) {
						return;
					}
				}
			}

			// store the retrieved message content in the error directory
			try {
				error = messageStore.store(messageProxy.getContent(), error);
				messagingData.addError((mandatory ? strings[40] : strings[34])
						+ strings[36]
						+ FileUtils.getPath(error) + "", null); //$NON-NLS-1$
			}
			catch (Exception ex) {
				if (Debug.isDebugMode(this)) {
					Debug.debug(strings[38], ex);
				}

				String uploadErrorDirectory = null;
				// retrieve the appropriate error directory for errored incoming messages
				if (messagingData.isReceivedFromQuantum()) {
					uploadErrorDirectory = messageSpec.getMessageSpecManager().getReceiveUploadErrorDirectory();
				} else { // for all other apps
					uploadErrorDirectory = messageSpec.getMessageSpecManager().getReceiveErrorDirectory();
				}
				error = messageStore.convertToURL(uploadErrorDirectory, fileName);
				error = messageStore.store(messageProxy.getContent(),error);
				messagingData.addError((mandatory ? strings[40] : strings[34])
						+ strings[41]
						+ FileUtils.getPath(error) + "", null); //$NON-NLS-1$
			}

			// remove the retrieved message from the received directory
			removeMessageFile(messagingData, isWebServiced);
		} catch (Exception ex) {
			logDebug(strings[42], ex);

			// get Clientside Error Code
			String errorCode="";
			if (isWebServiced) errorCode = WSError.getClientErrorCode(ex);
			messagingData.addError(
					errorCode,
					errorCode + strings[43]
							+ (mandatory ? strings[37] : "") + //$NON-NLS-1$
							strings[35]
							+ FileUtils.getPath(message), ex);
		}
	}

	private void decryptMessage(MessageProxy messageProxy, UserProfile userProfile) throws ProcessingException, CommunicationException, ConnectionException {
		// ensure correct compression/encryption order
		if(MessagingConstant.EncryptionType.XSP.toString().equals(messageProxy.getEncryptionInterface())) {
			decompressAndDecrypt(messageProxy, userProfile);
			if(ProcessTaskBase.sharedFlag == 0) {
				return;
			}
		}
		// default compression/encryption order
		decryptAndDecompress(messageProxy, userProfile);
	}

	/**
	 * Decrypts the content then decompresses it, each step only when it is enabled in the proxy
	 * and has not been done yet.
	 *
	 * @param messageProxy the message to deprocess
	 * @param userProfile the profile used for the decryption
	 * @throws CommunicationException if the decryption reports a communication failure
	 * @throws ConnectionException if the decryption reports a connection failure
	 * @throws ProcessingException if decryption or decompression cannot be performed
	 */
	public void decryptAndDecompress(MessageProxy messageProxy, UserProfile userProfile) throws CommunicationException, ConnectionException, ProcessingException  {
		Parameters.checkNullPointer(messageProxy, MessageProxy.class, strings[67]); // $NON-NLS-1$
		try {
			// decrypt the message content
			if(messageProxy.isEncryptionEnabled() && messageProxy.getDeprocessedLevel() < 1) {
				// decrypt the inline content
				decryptEncrypted(messageProxy, userProfile);
				messageProxy.setDeprocessedLevel(1);
			}
		} catch(CommunicationException ex) {
			throw ex;
		} catch(ConnectionException ex) {
			throw ex;
		} catch (Exception e) {
			throw new ProcessingException(strings[33], e); // $NON-NLS-1$
		}
		try {
			// decompress the message content
			if(messageProxy.isCompressionEnabled() && messageProxy.getDeprocessedLevel() < 2) {
				decompressMessage(messageProxy);
				messageProxy.setDeprocessedLevel(2);
			}
		} catch (Exception e) {
			// decompression failure
			throw new ProcessingException(strings[66], e); // $NON-NLS-1$
		}
	}

	public void decompressAndDecrypt(MessageProxy messageProxy, UserProfile userProfile) throws ProcessingException {
		try {
			// decompress the message content
			if(messageProxy.isCompressionEnabled() && messageProxy.getDeprocessedLevel() < 1) {
				decompressMessage(messageProxy);
				messageProxy.setDeprocessedLevel(1);
			}
		} catch (Exception e) {
			// decompression failure
			throw new ProcessingException(strings[66], e); // $NON-NLS-1$
		}
		try {
			// decrypt the message content
			if(messageProxy.isEncryptionEnabled() && messageProxy.getDeprocessedLevel() < 2) {
				// decrypt the inline content
				decryptEncrypted(messageProxy, userProfile);
				messageProxy.setDeprocessedLevel(2);
			}
		} catch (Exception e) {
			throw new ProcessingException(strings[33], e); // $NON-NLS-1$
		}
	}

	private void decryptEncrypted(MessageProxy messageProxy, UserProfile userProfile) throws HMSException {
		IEncryptor encryptor = null;
		try {
			encryptor = new EncryptorFactory().createEncryptor(messageProxy.getEncryptionInterface());
		} catch(ClassNotFoundException e) {
			throw new ProcessingException(strings[33], e); // $NON-NLS-1$
		} catch(InstantiationException e) {
			throw new ProcessingException(strings[33], e); // $NON-NLS-1$
		} catch(IllegalAccessException e) {
			throw new ProcessingException(strings[33], e); // $NON-NLS-1$
		}

		// perform the decryption
		encryptor.decrypt(messageProxy, userProfile);
	}

	private void decompressMessage(MessageProxy messageProxy) throws DataFormatException, IOException {
		byte[] uncompressed = FileUtils.decompress(messageProxy.getContent());
		messageProxy.setContent(uncompressed);
	}

	/** Process the admin messages before the other messages */
	private void processAdminMessages(Map balance) {
		boolean flag = ProcessTaskBase.sharedFlag != 0;
		UserProfile[] userProfiles = getActiveUserProfiles();
		// nothing to do if there are no active profiles
		if(hasNoProfiles(userProfiles)) {
			return;
		}
		for(int i = 0; i < userProfiles.length; i++) {
			if(getConnectionManager().isConnected(userProfiles[i]) || flag) {
				// retrieve the balance
				Map map = (Map)balance.get(userProfiles[i]);
				Map balanceMessages = null;
				if(map != null) {
					balanceMessages = (Map)map.get(strings[1]);
				}
				// continue if there are no pending messages
				if(balanceMessages == null && !flag) {
					continue;
				}
				MessageSpec[] adminMessageSpecs = userProfiles[i].getMessageSpecManager().getAdminMessageSpecs();
				for(int j = 0; j < adminMessageSpecs.length; j++) {
					List list = (List)balanceMessages.get(adminMessageSpecs[j].getApplicationType());
					if(list != null && (list.size() != 0 || flag)) {
						for(Iterator iterator = list.iterator(); iterator.hasNext();) {
							Object object = iterator.next();
							if(object instanceof AdminMessagingData) {
								processAdminMessage((AdminMessagingData)object);
							}
							if(flag) {
								break;
							}
						}
					}
					if(flag) {
						break;
					}
				}
			}
			if(flag) {
				break;
			}
		}
	}

	private void processAdminMessage(AdminMessagingData messagingData) {
		boolean flag = ProcessTaskBase.sharedFlag != 0;
		boolean result = false;

		// retrieve the information
		MessageSpecManager messageSpecManager = messagingData.getMessageSpecManager();
		MessageSpec messageSpec = messagingData.getMessageSpec();
		MessageProxy messageProxy = messagingData.getMessageProxy();
		MessageStore messageStore = messagingData.getMessageStore();
		URL message = messagingData.getMessage();
		URL errorDirectory = messagingData.getErrorDirectory();
		UserProfile userProfile = messagingData.getUserProfile();

		try {
			// process the message
			MessageProcessor messageProcessor = messageSpecManager.createMessageProcessor(messageSpec);
			messageProcessor.deprocess(messageProxy);

			// process the certificate response in a special way
			if(messageProcessor instanceof CertificateMessageProcessor) {
				result = ((CertificateMessageProcessor)messageProcessor).getResult();
				getConfiguration().getEventLog().log(strings[25] + ((CertificateMessageProcessor)messageProcessor).getText());
				if(result) {
					String type = null;
					try {
						GRAKeyManager keyManager = userProfile.getGRAKeyManager();

						X509Certificate certificate = null;
						if(messageProxy.getFilename().toLowerCase().indexOf(strings[22]) != -1) {
							type = new String(strings[22]);
							certificate = (X509Certificate)keyManager.getEncryptionCertificate(userProfile.getPassphrase());
						} else {
							type = new String(strings[28]);
							certificate = (X509Certificate)keyManager.getVerificationCertificate(userProfile.getPassphrase());
						}
						getConnectionManager().activateCertificate(
								userProfile,
								type,
								certificate.getIssuerDN().toString(),
								certificate.getSerialNumber().toString());
					} catch(Throwable t) {
						logToErrorLog(
                                strings[15]
									+ StandardClient.version
									+ strings[23]
									+ type
									+ strings[27] + userProfile.getMessaging().getMailbox(), t, null, null);
					}
					if(flag) {
						result = true;
					}
				}
			} else {
				// is true by default
				result = true;
			}
		} catch(Throwable t) {
			logToErrorLog(
                    strings[15]
								+ StandardClient.version
					+ strings[24]
								+ messageSpec.getApplicationType()
					+ strings[20], t, null, null);
		}

		try {
			// remove or backup the message
			if(result) {
				messageStore.remove(message);
				if(!flag) {
					return;
				}
			}
			messageStore.move(message, errorDirectory);
		} catch(Throwable t) {
			if(message != null) {
				logToErrorLog(
                        strings[15]
									+ StandardClient.version
									+ strings[29]
									+ message.toExternalForm() + strings[21], t, null, null);
				if(flag) {
					logToErrorLog(
                            strings[15]
									+ StandardClient.version
									+ strings[26]
									+ strings[21], t, null, null);
				}
			} else {
				logToErrorLog(
                        strings[15]
									+ StandardClient.version
									+ strings[26]
									+ strings[21], t, null, null);
			}
		}
	}

	private void registerDeprocess(ProcessSummary summary, UserProfile userProfile, MessageProxy messageProxy) throws Exception {
		try {
			getConnectionManager().registerFileDeprocess(userProfile, messageProxy);
		} catch (Exception e) {
			logDebug(strings[48], e);
			if (MessagingConstant.MessagingType.HTTP.toString().equals(messageProxy.getMessagingInterface())) {
				userInterface.showWarning(strings[47]);
				summary.addMessage(userProfile.getName(), strings[52],strings[50]);
				if(ProcessTaskBase.sharedFlag != 0) {
					userInterface.showWarning(strings[51]);
					summary.addMessage(userProfile.getName(), strings[52], strings[46]);
				}
			} else {
				userInterface.showWarning(strings[51]);
				summary.addMessage(userProfile.getName(), strings[52], strings[46]);
			}
			// handle the connection error
			String sessionId = getSessionID(userProfile);
			String userLogin = getUsername(userProfile);
			logToErrorLog(strings[15] + StandardClient.version + strings[45] + strings[49] + userProfile.getName() + "", e, sessionId, userLogin);
			setState(2);
			getConnectionManager().setGcsConnectionErrorOccurred(userProfile, true);
			throw e;
		}
	}

	private static final String[] strings = {
		" was moved to ",
		"messages",
		"could not list the messages in ",
		"Could not collect the pending messages",
		"could not read the message ",
		" to ",
		"Message ",
		"Could not collect the messages",
		": could not collect the messages",
		"count",
		"No message spec for the message type ",
		")",
		" collected",
		": ",
		"total",
		"HMS ",
		" acknowledgement",
		": ",
		": could not move the message ",
		": ",
		" could not be deprocessed",
		" could not be removed",
		"cipher",
		": could not activate the certificate ",
		": the admin message of type ",
		"Certificate response: ",
		": the admin message",
		" of ",
		"signature",
		": the admin message ",
		": ",
		"",
		"Deprocessing incoming messages",
		"Could not decrypt the message",
		"The message",
		"message ",
		" was moved to ",
		"mandatory ",
		"Could not store the message in the error folder",
		".restricted",
		"The mandatory message",
		" was moved to the receive error folder: ",
		"Could not move the message to the error folder",
		": could not move the ",
		"Deprocessing messages",
		": could not register the deprocessed messages",
		"The deprocessed messages could not be registered",
		"The deprocessed messages could not be registered",
		"Could not register the deprocessed messages",
		" of ",
		"The deprocessed messages could not be registered",
		"The deprocessed messages could not be registered",
		"General",
		"Deprocessing finished",
		"Deprocess",
		"Deprocess",
		"A negative acknowledgement was created",
		"The message expired on ",
		"mandatory ",
		"data",
		": could not deprocess the ",
		"message",
		"Could not deprocess the ",
		" from ",
		", message id ",
		"message ",
		"Could not decompress the message",
		"messageProxy",
		"Duplicate message of type ",
		": could not read the duplicate messages",
		"",
		"Could not acknowledge the message ",
		" found",
		"Could not store the acknowledgement",
		"Could not decrypt the duplicate message",
		" from ",
		"Duplicate ",
		"LOOKUP",
		"Could not deprocess the messages: ",
		", stored in ",
		": could not deprocess the messages",
		"Deprocessing messages of ",
		" (",
		"",
		", moved to ",
		" of ",
		" messages are still outstanding",
		"LOOKUP",
		" - ",
		"Deprocessing was cancelled",
		"Deprocessing was cancelled",
		"Deprocessing started",
		"message ",
		"Could not store the acknowledgement",
		"could not acknowledge the ",
		": ",
		"could not store the acknowledgement of the ",
		": ",
		"Acknowledged the ",
		", profile ",
		", type ",
		": ",
		"No messages to deprocess",
		"No messages to deprocess" };
}
