package nz.co.aldazo.hms2.client.task;

import java.net.URL;
import java.util.LinkedList;

import net.zalnoren.smd.hlkapi.messaging.HmsMessage;
import net.zalnoren.smd.hlkapi.messaging.HmsTransportResponse;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.IError;
import nz.co.aldazo.hms2.client.MessagingData;
import nz.co.aldazo.hms2.client.ProcessSummary;
import nz.co.aldazo.hms2.client.standard.IConnectionManager;
import nz.co.aldazo.hms2.client.standard.StandardClient;
import nz.co.aldazo.hms2.connection.global.HttpMessagingClient;
import nz.co.aldazo.hms2.connection.global.request.ConnectionResultDetailData;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.MessageMappingException;
import nz.co.aldazo.hms2.exception.MessageStoreException;
import nz.co.aldazo.hms2.exception.NoSuchConnectionException;
import nz.co.aldazo.hms2.exception.OperationCancelledException;
import nz.co.aldazo.hms2.messaging.AcknowledgementProxy;
import nz.co.aldazo.hms2.messaging.HttpMapper;
import nz.co.aldazo.hms2.messaging.IMessaging;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.messaging.MessageStore;

/**
 * Sends the pending acknowledgements of the active user profiles over HTTP.
 */
public class HttpSendAcknowledgementTask extends HttpSendTask {

	/** Texts used by this task. */
	private static final String[] strings;

	static {
		strings = new String[] {
			"The mailbox lookup failed",
			": ",
			"not connected",
			"HMS ",
			": the HTTP acknowledgement sending was cancelled",
			"",
			"The HTTP acknowledgement sending was cancelled",
			"The HTTP acknowledgement sending was cancelled",
			"The HTTP acknowledgement sending was cancelled",
			"The HTTP acknowledgement sending was cancelled",
			", id ",
			", to ",
			"from ",
			"No HTTP acknowledgements to send",
			"No HTTP acknowledgements to send",
			": could not send an HTTP acknowledgement",
			"General",
			"Could not connect over HTTP for ",
			"Could not connect over HTTP",
			"HTTP acknowledgement sending started",
			"HTTP acknowledgement sending finished",
			"Could not set up the HTTP acknowledgement sending: ",
			"HTTP send acknowledgements",
			"Sending acknowledgements over HTTP",
			"HTTP acknowledgement sending finished",
			"HTTP send acknowledgements",
			"Could not list the acknowledgements: ",
			"General",
			"Sending acknowledgements over HTTP",
			"Could not send the HTTP acknowledgements",
			"Could not send the HTTP acknowledgements: ",
			" for ",
			": could not set up the HTTP acknowledgement sending",
			": could not send the HTTP acknowledgements",
			"Could not send the HTTP acknowledgements of ",
			"No HTTP acknowledgements to send",
			" - ",
			"HTTP send acknowledgements",
			"",
			": could not list the acknowledgements",
			"Found ",
			" acknowledgements to send over HTTP for ",
			"HTTP send acknowledgements",
			"",
			": could not send an HTTP acknowledgement",
			"Could not send an HTTP acknowledgement",
			" could not be sent",
			"Could not send the acknowledgement ",
			"Sending the acknowledgement",
			"The acknowledgement was sent",
			": ",
			", sender ",
			"Could not move the acknowledgement ",
			"Moving the acknowledgement",
			"Could not move the acknowledgement",
			"Could not read the acknowledgement ",
			"Acknowledgement moved to ",
			" could not be sent",
			"Could not read the acknowledgement",
			"Could not move the acknowledgement to the error folder",
			"",
			"Could not send the acknowledgement ",
			"Could not map the acknowledgement ",
			"Could not map the acknowledgement",
			"data",
			"",
			"",
			"HTTP acknowledgement sending was cancelled",
			"HTTP acknowledgement sending was cancelled" };
	}

	/**
	 * Creates a new instance
	 */
	public HttpSendAcknowledgementTask() {
		super();
	}

	@Override
	public void perform() {
		//set state to running and log the start
		prepare();

		ProcessSummary summary = new ProcessSummary();
		UserProfile[] userProfiles = getActiveUserProfiles();
		if (userProfiles == null || userProfiles.length == 0) {
			onNoProfiles();
			return;
		}

		//update the user interface to tell the users what we are doing.
		int task1Index = userInterface.showTask(strings[28]);

		//count how many Acks we have to send in total
		int totalCount = countPendingAcks(userProfiles);
		userInterface.updateTask(task1Index, true);

		if (totalCount == 0) {
			onNothingToSend();
			return;
		}

		//display the progress bar for all the work
		int totalProgressIndex = userInterface.showProgress(strings[23], totalCount);

		LinkedList publicCiphers = new LinkedList();

		//Check it we are still here
		if (isCancelled()) {
			onCancelled();
			return;
		}

		boolean connectionFailed = false;

		//loop through the profiles and process each message
		for (int i = 0; i < userProfiles.length; i++) {
			//when the flag is set only a single pass is made
			if (i > 0 && ProcessTaskBase.sharedFlag != 0) {
				break;
			}
			if (shouldAbort()) {
				break;
			}

			//skip unless connected
			if (!getConnectionManager().isConnected(userProfiles[i]) && ProcessTaskBase.sharedFlag == 0) {
				continue;
			}

			//establish connection parameters for logging in the event we need it.
			String username = userProfiles[i].getName();
			String host = DotNetNaming.fromDotNetName(userProfiles[i].getMessaging().getMailbox());
			String postboxId = userProfiles[i].getMessaging().getSessionID();

			//get the message spec for this user profile.
			MessageSpecManager msgSpecToUse = userProfiles[i].getMessageSpecManager();

			//without message specs the directories cannot be found.
			//skip the user and move to the next one.
			if ((msgSpecToUse.getMessageSpecs().length == 0) && ProcessTaskBase.sharedFlag == 0) {
				continue;
			}

			//get the message store too.
			MessageStore msgStoreToUse = userProfiles[i].getMessageStore();

			//setup messaging data
			MessagingData messagingData = null;

			messagingData = new MessagingData();
			messagingData.setMessaging(userProfiles[i].getMessaging());
			messagingData.setMessageStore(msgStoreToUse);
			messagingData.setMessageSpecManager(msgSpecToUse);

			//update username
			userInterface.setUsername(username + strings[36] + host + "");

			//initialise the workspace urls ready to use.
			URL[] workspaceUrls = null;
			try {
				//error folder
				URL errorFolderUrl = msgStoreToUse.convertToURL(msgSpecToUse.getHttpSendErrorDirectory());
				messagingData.setHttpSendErrorDirectory(errorFolderUrl);

				AcknowledgmentFilter filter = new AcknowledgmentFilter(msgStoreToUse);
				//open the input folder of the spec.
				URL specAckForSendUrl = msgStoreToUse.convertToURL(msgSpecToUse.getHttpSendDirectory());
				//List all the files in here
				workspaceUrls = msgStoreToUse.list(specAckForSendUrl, filter);
				if (Debug.isDebugMode(this)) {
					Debug.debug(strings[40] + workspaceUrls.length + strings[41] + userProfiles[i].getName());
				}

				if (workspaceUrls.length == 0 && ProcessTaskBase.sharedFlag == 0) {
					//continue to end of current loop if nothing to process
					continue;
				}
			} catch (Exception e) {
				logToErrorLog(strings[3] + StandardClient.version + strings[32]
						+ strings[31] + username + "", e, postboxId, host);
				//add the user to the failure tab.
				summary.addMessage(username, strings[27], strings[21] + e.getMessage());
				continue;
			}

			refreshRestrictionSettings(userProfiles[i]);

			//display the progress bar for this profile's worth of work
			int userProgressIndex = userInterface.showIndentedProgress(username, workspaceUrls.length);

			//instantiate a connection client for this profile
			HttpMessagingClient httpClient = new HttpMessagingClient(userProfiles[i]);
			messagingData.setConnectionClient(httpClient);

			try {
				//open a connection for this profile
				httpClient.openConnection();
				if (Debug.isDebugMode(this)) {
					Debug.debug(strings[35]);
				}
			} catch (Exception e) {
				if (e instanceof CommunicationException) {
					userInterface.showWarning(strings[29]);
					userInterface.showWarning(strings[6]);
					logToErrorLog(strings[3] + StandardClient.version + strings[39]
							+ strings[38], e, postboxId, host);
					summary.addMessage(username, strings[27], strings[26] + e.getMessage());
					connectionFailed = true;
					communicationFailed = true;
					if (ProcessTaskBase.sharedFlag == 0) {
						break;
					}
				}
				userInterface.showWarning(strings[29]);
				userInterface.showWarning(strings[34] + username + "");
				logToErrorLog(strings[3] + StandardClient.version + strings[33]
						+ strings[31] + username + "", e, postboxId, host);
				summary.addMessage(username, strings[27], strings[30] + e.getMessage());
				httpClient.closeConnection();
				if (ProcessTaskBase.sharedFlag == 0) {
					continue;
				}
			}

			sendMessages(userProfiles[i], workspaceUrls, messagingData, summary,
				userProgressIndex, totalProgressIndex, postboxId, host);

			if (isCancelled()) {
				logCancellation(summary, username, host, postboxId);
			}

			//disconnect the client here
			httpClient.closeConnection();
			if (Debug.isDebugMode(this)) {
				Debug.debug(strings[24]);
			}
		}

		if (connectionFailed) {
			setState(2);
			logProcessSummary(strings[22], summary, publicCiphers);
			return;
		}

		//evaluate post-operation success
		if (criticalErrorOccurred || communicationFailed) {
			setState(2);
			logProcessSummary(strings[25], summary, publicCiphers);
			return;
		}

		//evaluate if we were the ones to cancelled the operation
		if (isCancelled()) {
			logProcessSummary(strings[37], summary, publicCiphers);
			setState(3);
			if (ProcessTaskBase.sharedFlag == 0) {
				return;
			}
		}

		logProcessSummary(strings[42], summary, publicCiphers);
		if (getState() == 0) {
			setState(1);
		}
	}

	/**
	 * <p>
	 * A Log cancellation internal method.
	 * </p>
	 * 
	 * @param summary = process summary
	 * @param user - members representing user name
	 * @param mailbox - members representing mailbox
	 * @param postboxID - session id of the messaging
	 */
	private void logCancellation(ProcessSummary summary, String user, String mailbox,
			String postboxID) {
		OperationCancelledException canEx;
		canEx = new OperationCancelledException(strings[9]);
		userInterface.showWarning(strings[8]);
		userInterface.showWarning(strings[6]);
		summary.addMessage(user, strings[7]);
		logToErrorLog(strings[3] + StandardClient.version + strings[4]
				+ strings[5], canEx, postboxID, mailbox);
	}

	/**
	 * <p>
	 * A method to count how many acknowledgements to send
	 * </p>
	 * 
	 * @param userProfiles - the user profiles to count for
	 * @return the number of acknowledgments to send
	 */
	private int countPendingAcks(UserProfile[] userProfiles) {

		int total = 0;
		//loop through the profiles and process each message
		for (int i = 0; i < userProfiles.length; i++) {
			//when the flag is set only a single pass is made
			if (i > 0 && ProcessTaskBase.sharedFlag != 0) {
				break;
			}
			if (criticalErrorOccurred) {
				break;
			}

			//skip unless connected
			if (!getConnectionManager().isConnected(userProfiles[i]) && ProcessTaskBase.sharedFlag == 0) {
				continue;
			}

			URL[] workspaceUrls;
			//get the message spec for this user profile.
			MessageSpecManager msgSpecToUse = userProfiles[i].getMessageSpecManager();
			//get the message store too.
			MessageStore msgStoreToUse = userProfiles[i].getMessageStore();
			try {
				URL specHttAckSendSpecUrl = msgStoreToUse.convertToURL(msgSpecToUse.getHttpSendDirectory());

				AcknowledgmentFilter filter2 = new AcknowledgmentFilter(msgStoreToUse);
				workspaceUrls = msgStoreToUse.list(specHttAckSendSpecUrl, filter2);

				//add to the total list to return later
				total += workspaceUrls.length;

				ConnectionResultDetailData data =
					getConnectionManager().getConnectionResultDetailData(userProfiles[i]);
				if (data != null) {

					data.setTotalHttpAcksToSend(workspaceUrls.length);
				}

			} catch (Exception e) {
				//dont error count
				if (Debug.isDebugMode(this)) {
					Debug.debug(strings[45], e);
				}
				String postboxID = getSessionID(userProfiles[i]);
				String user = getUsername(userProfiles[i]);
				logToErrorLog(strings[3] + StandardClient.version + strings[44]
							+ strings[43], e, postboxID, user);

			}
		}
		return total;
	}

	/**
	 * <p>
	 * A method to perform action when cancelled.
	 * </p>
	 *  
	 */
	private void onCancelled() {
		getConfiguration().getEventLog().log(strings[19]);
		setState(3);
	}

	/**
	 * <p>
	 * A method to deal with nothing to send.
	 * </p>
	 *  
	 */
	private void onNothingToSend() {
		userInterface.showText(strings[14]);
		getConfiguration().getEventLog().log(strings[13]);
		setState(1);
	}

	/**
	 * <p>
	 * A method deal with no profiles to send.
	 * </p>
	 *  
	 */
	private void onNoProfiles() {
		userInterface.showText(strings[68]);
		getConfiguration().getEventLog().log(strings[67]);
		setState(1);
	}

	/**
	 * <p>
	 * A method to do internal task at prologue.
	 * </p>
	 *  
	 */
	private void prepare() {
		setCancelled(false);
		setState(0);
		getConfiguration().getEventLog().log(strings[20]);
	}

	/**
	 * Sends all messages retrieved from the spec to the specified postbox on
	 * the GCS using the details in the UserProfile.
	 * 
	 * @param userProfile
	 *            the user profile to send the message from.
	 * @param workspaceUrls
	 *            urls to send in the directory
	 * @param messagingData
	 *            data used during process
	 * @param summary
	 *            the collation of details describing the actions performed
	 *            during processing
	 * @param userProgressIndex
	 * @param totalProgressIndex
	 */
	private void sendMessages(UserProfile userProfile, URL[] workspaceUrls,
			MessagingData messagingData, ProcessSummary summary, int userProgressIndex,
			int totalProgressIndex, String postboxID, String host) {

		String username = userProfile.getName();

		MessageStore store = messagingData.getMessageStore();
		int sendCount = 0;

		//for each workspace file, send until done
		for (int i = 0; i < workspaceUrls.length; i++) {
			//when the flag is set only a single pass is made
			if (i > 0 && ProcessTaskBase.sharedFlag != 0) {
				break;
			}
			if (shouldAbortForProfile(userProfile)) {
				break;
			}

			//update the messagingData object so we can extract what we need from it.
			messagingData.setMessage(workspaceUrls[i]);

			String type = strings[16];
			MessageProxy mp = null;
			try {
				sendMessage3(messagingData);
				mp = messagingData.getMessageProxy();
				if (mp != null) {
					type = getType(mp);
					userInterface.updateBytesSent(mp.getContentSize());
				}
				if (mp == null || ProcessTaskBase.sharedFlag != 0) {
					//deserialise the file again so that we can get its type.
					try {
						mp =
							(MessageProxy) FileUtils.deserialize(store
								.retrieve(workspaceUrls[i]));
						messagingData.setMessageProxy(mp);
						type = getType(mp);

					} catch (Exception e) {
						//ignored, the default type is kept
					}
				}

				sendCount++;
				summary.addSuccess(username, type);
				userInterface.updateProgress(userProgressIndex);
				userInterface.updateProgress(totalProgressIndex);
			} catch (Exception e) {
				logToErrorLog(strings[3] + StandardClient.version + strings[15]
						+ username + "", e, postboxID, host);
				getErrorType(e);

				mp = messagingData.getMessageProxy();
				if (mp != null) {
					type = getType(mp);
				}
				summary.addFailure(username, type);

			} finally {
				//report non-fatal errors
				IError[] errors = messagingData.getErrors();
				if (errors.length > 0) {
					reportErrors(summary, username, type, errors, messagingData
							.getMessageProxy(), postboxID, host);
				}
				//warn if processing has to stop
				boolean stopRequested = criticalErrorOccurred || communicationFailed;
				if (stopRequested) {
					String message = strings[18];
					userInterface.showWarning(message);
					summary.addMessage(username, type, message);
				}

				//warn if the connection of this profile failed
				if ((!stopRequested || ProcessTaskBase.sharedFlag != 0)
						&& (getConnectionManager().isHttpConnectionErrorOccurred(userProfile)
						|| getConnectionManager().isGcsConnectionErrorOccurred(userProfile))) {
					String message =
						strings[17] + username + "";
					userInterface.showWarning(message);
					summary.addMessage(username, type, message);
				}

			}
		}

		//record how many acknowledgements were sent
		ConnectionResultDetailData data = getConnectionManager().getConnectionResultDetailData(userProfile);
		if(data != null) {
			data.setHttpAckSentCount(sendCount);
		}

	}

	/**
	 * Send single message internally, collecting errors in the messaging data.
	 * @param messagingData
	 */
	private void sendMessage3(MessagingData messagingData) throws Exception {
		Parameters.checkNullPointer(messagingData, MessagingData.class, strings[64]);

		IMessaging messaging = messagingData.getMessaging();
		MessageStore msgStore = messagingData.getMessageStore();
		URL message = messagingData.getMessage();
		HmsMessage httpMessage;

		//initialise messageProxy to null, in case error occurs reading it
		messagingData.setMessageProxy(null);
		messagingData.setErrors(null);

		IConnectionManager connectionManager = getConnectionManager();
		UserProfile profile = messaging.getUserProfile();
		//assume username is the same as the profile name.
		String username = profile.getName();

		//
		// ================= parse and load the message content for sending =============
		//
		AcknowledgementProxy msgProxy = null;
		try {
			msgProxy = (AcknowledgementProxy) FileUtils.deserialize(msgStore.retrieve(message));
			messagingData.setMessageProxy(msgProxy);
			if (Debug.isDebugMode(this)) {
				Debug.debug(strings[47] + FileUtils.getPath(message)
						+ strings[46]);
			}
		} catch (Exception e) {
			messagingData.addError(strings[55] + FileUtils.getPath(message)
					+ strings[50] + describeMessage2(msgProxy), e);
			URL destUrl = messagingData.getHttpSendErrorDirectory();
			try {
				URL resultUrl = msgStore.move(message, destUrl);
				messagingData.addError(strings[56] + resultUrl, null);
			} catch (Exception x) {
				messagingData.addError(strings[59]
						+ FileUtils.getPath(message)
						+ strings[51] + username
						+ "", x);
			}
			throw new MessageStoreException(
					strings[58], e);
		}

		//
		//======================== parse and map the message proxy for transmission============
		//
		try {
			//initialise the session ID
			msgProxy.setSessionID(messaging.getSessionID());

			//map message proxy to sendHttp message
			httpMessage = HttpMapper.toHmsMessage(msgProxy);
			if (Debug.isDebugMode(this)) {
				Debug.debug(strings[48]);
			}
		} catch (Exception e) {
			messagingData.addError(
					strings[54], e);

			//move the file to the send error folder.
			URL destUrl = messagingData.getHttpSendErrorDirectory();
			try {
				URL resultUrl = msgStore.move(message, destUrl);
				messagingData.addError(strings[56] + resultUrl, null);
			} catch (Exception x) {
				messagingData.addError(strings[59]
						+ FileUtils.getPath(message)
						+ strings[60], x);
			}
			throw new MessageMappingException(strings[63], e);
		}

		//
		//=================== Sending message to remote server =========================================
		//
		try {
			//send message
			HttpMessagingClient httpClient = (HttpMessagingClient) messagingData.getConnectionClient();
			httpClient.sendMessage(httpMessage);
			if (Debug.isDebugMode(this)) {
				Debug.debug(strings[62] + msgProxy.getFilename() + strings[57]
						+ msgProxy.getApplicationType() + strings[66]);
			}

		} catch (Exception e) {
			messagingData.addError(
					strings[52]
							+ FileUtils.getPath(message) + strings[50]
							+ describeMessage2(msgProxy), e);

			//unless it was a communication failure, move the file to the send error
			//folder.
			if (!(e instanceof CommunicationException)) {
				URL destUrl = messagingData.getHttpSendErrorDirectory();
				try {
					URL resultUrl = msgStore.move(message, destUrl);
					messagingData.addError(strings[56] + resultUrl, null);
				} catch (Exception x) {
					messagingData.addError(strings[59]
							+ FileUtils.getPath(message)
							+ strings[60], x);
				}
			}

			handleConnectionException(e, profile);
			throw e;
		}

		//
		//================== Removing file from input folder after sending  ============================
		//

		try {
			msgStore.remove(message);
			if (Debug.isDebugMode(this)) {
				Debug.debug(strings[49]);
			}
		} catch (Exception e) {
			messagingData.addError(
					strings[61]
							+ FileUtils.getPath(message)
							+ strings[65]
							+ username + "", e);
		}


		//
		//=============Increments the statistics for the current profile's connection ============
		//

		try {
			//transport responses are not registered
			if (!((Object) httpMessage instanceof HmsTransportResponse)) {
				//if we managed to send a message, we can now register to the gcs log
				connectionManager.registerFileSent(profile, msgProxy);
				if (Debug.isDebugMode(this)) {
					Debug.debug(strings[53]);
				}
			}
		} catch (Exception e) {
			handleSendFailure(messagingData, msgProxy, connectionManager, profile, e);
		}

	}

	/**
	 * Internal method to handle error message.
	 * @param messagingData current message
	 * @param mp message proxy
	 * @param connectionManager manager used
	 * @param profile profile used
	 * @param e exception raised
	 */
	private void handleSendFailure(MessagingData messagingData, AcknowledgementProxy mp,
			IConnectionManager connectionManager, UserProfile profile, Exception e) {

		String errorMessage = strings[0];

		//flag as serious.  Any connection issues should be reflected to user.
		connectionManager.setGcsConnectionErrorOccurred(profile, true);

		//check whether the connection is gone, if so wrap in a NoSuchConnectionException object.
		String exceptionMessage = e.getMessage();
		if (exceptionMessage != null && (exceptionMessage.indexOf(strings[2]) != -1)) {
			Exception e2 = new NoSuchConnectionException(errorMessage, e);
			messagingData.addError(errorMessage
					+ strings[1] + describeMessage2(mp), e2);
			if (ProcessTaskBase.sharedFlag == 0) {
				return;
			}
		}

		Exception e2 = new CommunicationException(errorMessage, e);
		messagingData.addError(errorMessage
				+ strings[1] + describeMessage2(mp), e2);
		criticalErrorOccurred = true;
	}

	/**
	 * <p>
	 * Describes message proxy shortly for send Http.
	 * </p>
	 *
	 * @param mp AckProxy to describe
	 * @return string representing AckProxy.
	 */
	private String describeMessage2(MessageProxy mp) {
		if (mp != null) {
			StringBuffer message = new StringBuffer();

			//for help in message identification
			String sender =
				DotNetNaming.fromDotNetName(mp.getSender());
			String recipient =
				DotNetNaming.fromDotNetName(mp.getRecipient());

			//sender
			message.append(strings[12]);
			message.append(sender);
			message.append("");

			//receiver
			message.append(strings[11]);
			message.append(recipient);
			message.append("");

			//message id
			message.append(strings[10]);
			message.append(mp.getMessageID());
			message.append("");

			return message.toString();
		}
		return "";
	}

}
