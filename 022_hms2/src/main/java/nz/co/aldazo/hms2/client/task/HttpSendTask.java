/*
 * Sends queued outgoing messages over HTTP for each active user profile and records per-profile
 * successes, failures and warnings in a ProcessSummary. perform counts the pending files across
 * profiles. Then, for each profile that is connected, it lists the HTTP send directory, opens an
 * HttpMessagingClient and hands the URLs to sendProfileMessages, which enforces the per-profile
 * file count and total size limits. Each file goes through sendMessage2: retrieve and deserialize
 * the MessageProxy, map it to an HmsMessage, send it, remove it from the store and register it
 * with the connection manager. Failures set communicationFailed, criticalErrorOccurred or the
 * connection manager's per-profile error flags, and the loop conditions check these to stop early.
 */
package nz.co.aldazo.hms2.client.task;

import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import net.zalnoren.smd.hlkapi.messaging.HmsMessage;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.client.IError;
import nz.co.aldazo.hms2.client.MessagingData;
import nz.co.aldazo.hms2.client.ProcessSummary;
import nz.co.aldazo.hms2.client.standard.IConnectionManager;
import nz.co.aldazo.hms2.client.standard.StandardClient;
import nz.co.aldazo.hms2.connection.global.HttpMessagingClient;
import nz.co.aldazo.hms2.connection.global.request.ConnectionResultDetailData;
import nz.co.aldazo.hms2.connection.global.response.MessagingConstant;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.FileSizeRestrictionException;
import nz.co.aldazo.hms2.exception.MessageMappingException;
import nz.co.aldazo.hms2.exception.MessageStoreException;
import nz.co.aldazo.hms2.exception.NoSuchConnectionException;
import nz.co.aldazo.hms2.exception.OperationCancelledException;
import nz.co.aldazo.hms2.exception.OperationTimedOutException;
import nz.co.aldazo.hms2.messaging.HttpMapper;
import nz.co.aldazo.hms2.messaging.IMessaging;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.messaging.MessageStore;
import nz.co.aldazo.hms2.processor.MessageProcessor;

import org.apache.commons.lang.StringUtils;

public class HttpSendTask extends AbstractTask {
	
	/**
	 * Passed as the fallback to Utils.getIntValue when reading the maxfilecount profile setting.
	 */
	private static final int defaultMaxFileCount = 500;
	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes; passed as the fallback for the maxtotalfilesize profile
	 * setting.
	 */
	private static final long defaultMaxTotalFileSize = 5 * 1024 * 1024;
	/**
	 * Reloaded from each profile's settings before that profile's files are sent, so it always
	 * holds the limit of the profile being processed; -1 turns the count check off in
	 * sendProfileMessages.
	 */
	protected int maxFileCount;
	/**
	 * Compared against the running sum of uncompressed content sizes in sendProfileMessages; -1
	 * turns the size check off.
	 */
	protected long maxTotalFileSize;
	
	/**
	 * Set when opening the connection or sending fails with a CommunicationException; once true,
	 * shouldAbort ends the profile loop and perform reports the run as failed.
	 */
	boolean communicationFailed;

	/**
	 * Message texts and the two profile setting keys, read by position; filled by the static block
	 * at the end of the class.
	 */
	private static final String[] strings;

	
	boolean isCommunicationFailed() {
		return communicationFailed;
	}
	
	/**
	 * Checked before each profile in perform; covers cancellation and both run-wide failure flags
	 * but not the per-profile connection error flags.
	 */
	boolean shouldAbort() {
		return isCancelled() || criticalErrorOccurred || communicationFailed;
	}


	/**
	 * Adds the connection manager's HTTP and GCS error flags for one profile, so a connection
	 * problem raised while sending stops that profile's remaining files while perform still moves
	 * on to the next profile.
	 */
	boolean shouldAbortForProfile(UserProfile profile) {
		return isCancelled() || criticalErrorOccurred || communicationFailed
			|| getConnectionManager().isHttpConnectionErrorOccurred(profile)
			|| getConnectionManager().isGcsConnectionErrorOccurred(profile);
	}


	/**
	 * Runs one sending pass. After the loop the outcome is chosen in a fixed order: a failed
	 * connection open, then a critical or communication error (both state 2), then cancellation
	 * (state 3), and otherwise state 1, which is set only if the state is still 0.
	 */
	@Override
	public void perform() {

		// Clears the cancellation and state left by a previous run before anything is counted.
		resetState();

		ProcessSummary messages = new ProcessSummary();
		UserProfile[] userProfiles = getActiveUserProfiles();
		if (userProfiles == null || userProfiles.length == 0) {
			finishNoActiveProfiles();
			return;
		}

		// The counting step is shown as a task in the UI, and updateTask marks it finished before
		// the count is used.
		int taskID = userInterface.showTask(strings[70]);
		int totalMessages = countPendingMessages(userProfiles);
		userInterface.updateTask(taskID, true);
		// Zero pending files across all connected profiles ends the run as a success without
		// opening any HTTP connection.
		if (totalMessages == 0) {
			finishNothingToSend();
			return;
		}
		// The overall progress is sized by the count from countPendingMessages; only successful
		// sends advance it, so failed or skipped files leave it short.
		int overallProgressID = userInterface.showProgress(strings[62], totalMessages);
		// Collects the limit warnings added by recordFileCountExceeded and recordFileSizeExceeded,
		// which are logged with the summary at the end.
		List connectionWarnings = new LinkedList();
		if (isCancelled()) {
			getConfiguration().getEventLog().log(strings[56]);
			setState(3);
			return;
		}
		// Set only when openConnection throws a CommunicationException; it selects the first
		// failure branch and its summary text after the loop.
		boolean connectionFailed = false;
		for (int i = 0; i < userProfiles.length && !shouldAbort(); i++) {

			// Profiles without a live connection are skipped unless ProcessTaskBase.sharedFlag is
			// nonzero.
			if (getConnectionManager().isConnected(userProfiles[i])
					|| ProcessTaskBase.sharedFlag != 0) {

				String profileName = userProfiles[i].getName();
				String username = getUsername(userProfiles[i]);
				String sessionID = getSessionID(userProfiles[i]);

				MessageSpecManager messageSpecManager = userProfiles[i].getMessageSpecManager();
				MessageSpec[] messageSpecs = messageSpecManager.getMessageSpecs();
				// A profile with no message specs is skipped.
				if (messageSpecs.length == 0 && ProcessTaskBase.sharedFlag == 0) {
					continue;
				}

				MessageStore messageStore = userProfiles[i].getMessageStore();
				// One MessagingData is shared by every file of the profile; sendMessage2 clears
				// its proxy and errors at the start of each file.
				MessagingData messagingData = new MessagingData();
				messagingData.setMessaging(userProfiles[i].getMessaging());
				messagingData.setMessageStore(messageStore);
				messagingData.setMessageSpecManager(messageSpecManager);

				userInterface.setUsername(profileName + strings[71] + DotNetNaming.fromDotNetName(username) + "");

				URL[] urls = null;
				boolean hasMessages = false;
				try {
					// The directory is listed again here instead of reusing the result of
					// countPendingMessages. The profile's progress is sized from this second list.
					messagingData.setHttpSendErrorDirectory(messageStore.convertToURL(messageSpecManager.getHttpSendErrorDirectory()));
					MessageProxyFilter httpMessageFilter = new MessageProxyFilter(messageStore);
					URL pendingDirectory = messageStore.convertToURL(messageSpecManager.getHttpSendDirectory());
					urls = messageStore.list(pendingDirectory, httpMessageFilter);
					if (Debug.isDebugMode(this)) {
						Debug.debug(strings[69] + urls.length
								+ strings[55] + userProfiles[i].getName());
					}
					// If listing throws, hasMessages stays false and urls stays null, so the
					// profile is only reported and the send block below is skipped.
					hasMessages = urls.length > 0 || ProcessTaskBase.sharedFlag != 0;
				} catch (Exception e1) {
					String errMessage = strings[4] + StandardClient.version + strings[64] + strings[60]
							+ profileName + "";
					logToErrorLog(errMessage, e1, sessionID, username);
					String completionMessage = strings[59] + e1.getMessage();
					messages.addMessage(profileName, strings[67], completionMessage);
				}
				if (hasMessages) {

					// The limits are read for this profile here because the two fields are shared
					// by all profiles in the run.
					refreshRestrictionSettings(userProfiles[i]);

					int profileProgressID = userInterface.showIndentedProgress(profileName, urls.length);
					
					// If transport success then loop for
					// outgoing messages
					HttpMessagingClient httpMessagingClient = new HttpMessagingClient(userProfiles[i]);
					messagingData.setConnectionClient(httpMessagingClient);
					boolean inError = false;
					try {
						httpMessagingClient.openConnection();
						if (Debug.isDebugMode(this)) {
							Debug.debug(strings[66] + userProfiles[i].getName());
						}
					} catch (Exception e) {
						// A CommunicationException marks the whole run as failed and, with
						// ProcessTaskBase.sharedFlag zero, leaves the profile loop before the
						// generic warnings. Any other exception marks only this profile as in
						// error, closes the client, and lets the loop go on to the next profile.
						if (e instanceof CommunicationException) {
							userInterface.showWarning(strings[57]);
							String errMessage = strings[4] + StandardClient.version + strings[49]
									+ strings[54];
							logToErrorLog(errMessage, e, sessionID, username);
							String completionMessage = strings[63] + e.getMessage();
							messages.addMessage(profileName, strings[67], completionMessage);
							connectionFailed = true;
							communicationFailed = true;
							if (ProcessTaskBase.sharedFlag == 0) {
								break;
							}
						}
						userInterface.showWarning(strings[65]);
						userInterface.showWarning(strings[53] + profileName + "");
						String errMessage = strings[4] + StandardClient.version + strings[68]
								+ username + "";
						logToErrorLog(errMessage, e, sessionID, username);
						String completionMessage = strings[61] + e.getMessage();
						messages.addMessage(profileName, strings[67], completionMessage);
						// The client is closed here because the send block below is skipped when
						// inError is true.
						httpMessagingClient.closeConnection();
						inError = true;
					}
					if (!inError || ProcessTaskBase.sharedFlag != 0) {
						sendProfileMessages(userProfiles[i], urls, messageStore,
								messagingData, messages, connectionWarnings, profileProgressID,
								overallProgressID, sessionID, username);
						// Cancellation is reported once per profile, after its files, because
						// sendProfileMessages stops as soon as isCancelled returns true.
						if (isCancelled()) {
							reportCancellation(messages, profileName, username,
									sessionID);
						}
						httpMessagingClient.closeConnection();
					}
				}
			}
			// With ProcessTaskBase.sharedFlag nonzero, only the first profile is handled.
			if (ProcessTaskBase.sharedFlag != 0) {
				break;
			}
		}
		// A failed connection open takes precedence over the other outcomes and uses its own
		// summary text.
		if (connectionFailed) {
			setState(2);
			logProcessSummary(strings[58], messages, connectionWarnings);
			return;
		}
		if (criticalErrorOccurred || communicationFailed) {
			setState(2);
			logProcessSummary(strings[52], messages, connectionWarnings);
			return;
		}
		// A cancelled run logs the summary with the cancellation text and sets state 3.
		if (isCancelled()) {
			logProcessSummary(strings[51], messages, connectionWarnings);
			setState(3);
			if (ProcessTaskBase.sharedFlag == 0) {
				return;
			}
		}
		logProcessSummary(strings[50], messages, connectionWarnings);
		if (getState() == 0) {
			setState(1);
		}

	}


	/**
	 * Ends a run that found no pending files; this counts as success (state 1).
	 */
	private void finishNothingToSend() {
		userInterface.showText(strings[17]);
		getConfiguration().getEventLog().log(strings[18]);
		setState(1);
	}


	private void resetState() {
		setCancelled(false);
		setState(0);
		getConfiguration().getEventLog().log(strings[13]);
	}


	/**
	 * Ends a run with no active profiles, also as state 1, before any task or progress is shown.
	 */
	private void finishNoActiveProfiles() {
		userInterface.showText(strings[0]);
		getConfiguration().getEventLog().log(strings[1]);
		setState(1);
	}


	/**
	 * Records a cancellation in the summary for one profile and writes an
	 * OperationCancelledException to the error log with the session and user; the exception is
	 * never thrown.
	 */
	private void reportCancellation(ProcessSummary messages, String profileName, String username,
			String sessionID) {
		Exception exception = new OperationCancelledException(strings[80]);
		userInterface.showWarning(strings[84]);
		userInterface.showWarning(strings[82]);
		String completionMessage = strings[79];
		messages.addMessage(profileName, completionMessage);
		String errMessage = strings[4] + StandardClient.version + strings[83] + strings[81];
		logToErrorLog(errMessage, exception, sessionID, username);
	}
	

	/**
	 * Sums the files in each connected profile's HTTP send directory, using the same filter as
	 * perform, and stores each profile's count in its ConnectionResultDetailData when there is
	 * one. A profile whose directory cannot be listed adds nothing, is logged, and counting goes
	 * on with the next profile. Counting stops early once criticalErrorOccurred is set. Example:
	 * two connected profiles with 3 and 0 files give 3.
	 */
	private int countPendingMessages(UserProfile[] userProfiles) {
		int totalMessages = 0;

		for (int i = 0; i < userProfiles.length && !criticalErrorOccurred; i++) {

			if (getConnectionManager().isConnected(userProfiles[i]) || ProcessTaskBase.sharedFlag != 0) {

				MessageSpecManager messageSpecManager = userProfiles[i].getMessageSpecManager();
				MessageStore messageStore = userProfiles[i].getMessageStore();
				URL messageDirectory = null;
				try {
					messageDirectory = messageStore.convertToURL(messageSpecManager.getHttpSendDirectory());
					MessageProxyFilter httpMessageFilter = new MessageProxyFilter(messageStore);
					URL[] urls = messageStore.list(messageDirectory, httpMessageFilter);
					ConnectionResultDetailData connectionResultDetailData = getConnectionManager()
							.getConnectionResultDetailData(userProfiles[i]);
					if (connectionResultDetailData != null) {
						connectionResultDetailData.setTotalHttpMsgsToSend(urls.length);
					}
					totalMessages += urls.length;
				} catch (Exception e) {
					if (Debug.isDebugMode(this)) {
						Debug.debug(strings[43], e);
					}
					String sessionID = getSessionID(userProfiles[i]);
					String username = getUsername(userProfiles[i]);
					String errMessage = strings[4] + StandardClient.version
							+ strings[45] + strings[44]; 	
					logToErrorLog(errMessage, e, sessionID, username);
				}
			}
			if (ProcessTaskBase.sharedFlag != 0) {
				break;
			}
		}
		return totalMessages;
	}


	/**
	 * Sends the listed files of one profile in order through the shared MessagingData. Before each
	 * file the count limit is checked, then the size limit; with ProcessTaskBase.sharedFlag zero,
	 * hitting either limit skips the rest of this profile's files. Only successful sends raise
	 * fileCount and totalFileSize, and the final fileCount is stored as the profile's HTTP sent
	 * count.
	 */
	private void sendProfileMessages(UserProfile userProfile, URL[] urls, MessageStore messageStore,
			MessagingData messagingData, ProcessSummary messages, List connectionWarnings,
			int profileProgressID, int overallProgressID, String sessionID, String username) {

		String profileName = userProfile.getName();

		int totalFileSize = 0;
		int fileCount = 0;
		// The loop also ends when a send sets this profile's connection error flag in
		// handleConnectionException or handleGcsConnectionError.
		for (int j = 0; j < urls.length && !shouldAbortForProfile(userProfile); j++) {

			// Example: with maxFileCount 500 the loop stops before the 501st file, because
			// fileCount counts only files already sent.
			if (maxFileCount != -1 && fileCount >= maxFileCount) {
				recordFileCountExceeded(connectionWarnings, sessionID, username,
						profileName);
				if (ProcessTaskBase.sharedFlag == 0) {
					break;
				}
			}

			// stays zero when the size cannot be read
			int newTotalFileSize = 0;
			try {
				// Reads and deserializes the file only to get its uncompressed size; sendMessage2
				// reads it again to send it.
				newTotalFileSize = totalFileSize
						+ ((MessageProxy) FileUtils.deserialize(messageStore.retrieve(urls[j]))).
							getUncompressedContentSize();
			} catch (Exception e) {
				// Do nothing here
			}
			// The sum includes this file, so a file that would cross the limit is not sent.
			// Example: with the default limit of 5,242,880 bytes, 5,000,000 bytes already sent and
			// a 300,000 byte file, the sum of 5,300,000 stops the loop.
			if (maxTotalFileSize != -1 && newTotalFileSize > maxTotalFileSize) {
				recordFileSizeExceeded(connectionWarnings, sessionID, username,
						profileName);
				if (ProcessTaskBase.sharedFlag == 0) {
					break;
				}
			}

			messagingData.setMessage(urls[j]);
			// Type shown in the summary when no proxy could be read for the file.
			String type = strings[14];
			try {
				// Throws on a read, mapping or send failure. Problems that do not fail the send,
				// such as a failed remove or GCS registration, are only added to messagingData and
				// reported in the finally block.
				sendMessage2(messagingData);

				MessageProxy messageProxy = messagingData.getMessageProxy();
				if (messageProxy != null) {
					type = getType(messageProxy);
					// Bytes sent are counted by the stored content size, not the uncompressed size
					// used for the limit.
					userInterface.updateBytesSent(messageProxy.getContentSize());
				}
				// When sendMessage2 left no proxy, the file is read again only to learn its type
				// for the summary.
				if (messageProxy == null || ProcessTaskBase.sharedFlag != 0) {
					try {
						byte[] objectBytes = messageStore.retrieve(urls[j]);
						messageProxy = (MessageProxy) FileUtils.deserialize(objectBytes);
						messagingData.setMessageProxy(messageProxy);
						type = getType(messageProxy);
					} catch (Exception e) {
						// Do nothing here
					}
				}

				messages.addSuccess(profileName, type);

				fileCount++;
				// totalFileSize takes the sum checked before the send, so only sent files count
				// toward the limit.
				totalFileSize = newTotalFileSize;

				userInterface.updateProgress(profileProgressID);
				userInterface.updateProgress(overallProgressID);

			} catch (Exception e) {
				getErrorType(e);
				MessageProxy messageProxy = messagingData.getMessageProxy();
				if (messageProxy != null) {
					type = getType(messageProxy);
				}
				messages.addFailure(profileName, type);

			} finally {

				// The finally block runs after both success and failure, so errors collected in
				// messagingData, including those from a send that succeeded, always reach the
				// summary.
				IError[] errors = messagingData.getErrors();
				if (errors.length > 0) {
					reportErrors(messages, profileName, type, errors, messagingData.getMessageProxy(), sessionID, username);
				}

				// A critical or communication failure raised by this file is added to the summary
				// under its type; the loop condition then ends the profile.
				boolean stopped = criticalErrorOccurred || communicationFailed;
				if (stopped) {
					String connectionMessage = strings[15];
					userInterface.showWarning(connectionMessage);
					messages.addMessage(profileName, type, connectionMessage);
				}
				// Otherwise a per-profile HTTP or GCS connection error raised by this file is
				// reported, naming the profile.
				if (!stopped || ProcessTaskBase.sharedFlag != 0) {
					if (getConnectionManager().isHttpConnectionErrorOccurred(userProfile)
							|| getConnectionManager().isGcsConnectionErrorOccurred(userProfile)) {
						String connectionMessage = strings[16] + profileName + "";
						userInterface.showWarning(connectionMessage);
						messages.addMessage(profileName, type, connectionMessage);
					}
				}
			}
			if (ProcessTaskBase.sharedFlag != 0) {
				break;
			}
		}

		// The count is stored even when the loop stopped early, so it reflects the number of files
		// actually sent.
		ConnectionResultDetailData connectionResultDetailData = getConnectionManager()
				.getConnectionResultDetailData(userProfile);
		if (connectionResultDetailData != null) {
			connectionResultDetailData.setHttpSentCount(fileCount);
		}
	}


	/**
	 * Builds a FileSizeRestrictionException only for the error log; the same warning text goes to
	 * the UI and to connectionWarnings for the run summary. Nothing is thrown.
	 */
	private void recordFileSizeExceeded(List connectionWarnings, String sessionID, String username,
			String profileName) {
		Exception exception = new FileSizeRestrictionException(strings[7] + maxTotalFileSize
				+ strings[5]);
		userInterface.showWarning(strings[3] + maxTotalFileSize + strings[6]
				+ profileName + "");
		String errMessage = strings[4] + StandardClient.version + strings[2]
				+ profileName + "";
		logToErrorLog(errMessage, exception, sessionID, username);
		connectionWarnings.add(strings[3] + maxTotalFileSize + strings[6]
				+ profileName + "");
	}


	/**
	 * Reports in the same way as recordFileSizeExceeded, but puts maxFileCount in the text; it
	 * also uses the FileSizeRestrictionException type.
	 */
	private void recordFileCountExceeded(List connectionWarnings, String sessionID,
			String username, String profileName) {
		Exception exception = new FileSizeRestrictionException(strings[7] + maxFileCount
				+ strings[41]);
		userInterface.showWarning(strings[40] + maxFileCount + strings[42]
				+ profileName + "");
		String errMessage = strings[4] + StandardClient.version + strings[2]
				+ profileName + "";
		logToErrorLog(errMessage, exception, sessionID, username);
		connectionWarnings.add(strings[40] + maxFileCount + strings[42]
				+ profileName + "");
	}


	/**
	 * Writes each collected error as one summary line for the file: the first line gets a prefix,
	 * the last line gets the closing text strings[88], and lines in between get neither. With a
	 * single error only the first branch runs, so no closing text is added. Errors that carry an
	 * exception are also written to the error log with the profile, the type, the message and the
	 * proxy's text.
	 */
	protected void reportErrors(ProcessSummary messages, String profileName, String type,
			IError[] errors, MessageProxy messageProxy, String sessionID, String username) {

		for (int i = 0; i < errors.length; i++) {
			String completionMessage = null;

			if (i == 0) {
				completionMessage = "" + i + strings[87]
						+ errors[i].getMessage() + 
						(errors[i].getException() == null ? "" : strings[48]
						+ errors[i].getException().getMessage());
			} else if (i == (errors.length - 1)) {
				completionMessage = errors[i].getMessage() + 
						(errors[i].getException() == null ? "" : strings[48]
						+ errors[i].getException().getMessage())
						+ strings[88];
			} else {
				completionMessage = errors[i].getMessage() + 
						(errors[i].getException() == null ? "" : strings[48]
						+ errors[i].getException().getMessage());
			}

			messages.addMessage(profileName, type, completionMessage);

			if (errors[i].getException() != null) {

				String errMessage = strings[4] + StandardClient.version + strings[89] + profileName
						+ strings[86] + type + strings[90] + errors[i].getMessage()
						+ (messageProxy == null ? "" : "\n" + messageProxy.toString());
				logToErrorLog(errMessage, errors[i].getException(), sessionID, username);
			}

			if (ProcessTaskBase.sharedFlag != 0) {
				break;
			}
		}
	}


	/**
	 * Reads the maxfilecount and maxtotalfilesize profile settings into the shared fields through
	 * Utils, with 500 and 5,242,880 as fallbacks; called once per profile before its files are
	 * sent.
	 */
	protected void refreshRestrictionSettings(UserProfile userProfile) {

		String maxFileCountProp = userProfile.getProfileSetting(strings[72]);
		maxFileCount = Utils.getIntValue(maxFileCountProp, defaultMaxFileCount);

		String maxTotalFileSizeProp = userProfile.getProfileSetting(strings[73]);
		maxTotalFileSize = Utils.getLongValue(maxTotalFileSizeProp, defaultMaxTotalFileSize);
	}


	/**
	 * Sends one file in four steps, each with its own failure handling. A read or mapping failure
	 * moves the file to the HTTP send error directory and throws MessageStoreException or
	 * MessageMappingException. A send failure goes through handleHttpSendError and is rethrown.
	 * Failures to remove the sent file or to register it with the connection manager only add
	 * errors, and a registration failure also flags a GCS connection error.
	 */
	private void sendMessage2(MessagingData messagingData) throws Exception {

		Parameters.checkNullPointer(messagingData, MessagingData.class, strings[35]);

		IMessaging messaging = messagingData.getMessaging();
		MessageStore messageStore = messagingData.getMessageStore();
		URL messageURL = messagingData.getMessage();
		MessageProxy messageProxy = null;

		// Clears the previous file's proxy and errors, since the same MessagingData is reused for
		// every file of a profile.
		messagingData.setMessageProxy(null);
		messagingData.setErrors(null);

		IConnectionManager connectionManager = getConnectionManager();

		UserProfile userProfile = messaging.getUserProfile();
		String gcsUsername = messaging.getUsername();
		String senderName = DotNetNaming.fromDotNetName(gcsUsername);

		try {

			byte[] mEncodeObject = messageStore.retrieve(messageURL);
			messageProxy = (MessageProxy) FileUtils.deserialize(mEncodeObject);
			messagingData.setMessageProxy(messageProxy);
			// Marks the proxy as sent over HTTP before it is mapped and registered.
			messageProxy.setMessagingInterface(MessagingConstant.MessagingType.HTTP.toString());
			mEncodeObject = null;

		} catch (Exception e1) {
			// When retrieve or deserialize failed, messageProxy is still null, so describeMessage
			// adds nothing to this error.
			String step = strings[34];
			messagingData.addError(step + FileUtils.getPath(messageURL) + strings[30]
					+ describeMessage(messageProxy), e1);

			// The unreadable file is moved out of the send directory so later listings no longer
			// include it; if the move fails, that failure is added as a second error.
			URL destinationDirectory = messagingData.getHttpSendErrorDirectory();
			try {
				URL newLocation = messageStore.move(messageURL, destinationDirectory);
				step = strings[32];
				messagingData.addError(step + newLocation, null);
			} catch (Exception e) {
				step = strings[22];
				messagingData.addError(step + FileUtils.getPath(messageURL) + strings[25] + senderName
						+ "", e);
			}

			throw new MessageStoreException(strings[21], e1);
		}
		
		HmsMessage hmsMessage = null;
		try {
			// The session ID comes from the profile's current messaging session at send time, not
			// from the stored file.
			messageProxy.setSessionID(userProfile.getMessaging().getSessionID());
			hmsMessage = HttpMapper.toHmsMessage(messageProxy);
			if (Debug.isDebugMode(this)) {
				Debug.debug(strings[24]);
			}
		} catch (Exception e2) {
			messagingData.addError(strings[26], e2);

			URL destinationDirectory = messagingData.getHttpSendErrorDirectory();
			try {
				URL newLocation = messageStore.move(messageURL, destinationDirectory);
				String step = strings[32];
				messagingData.addError(step + newLocation, null);
			} catch (Exception e) {
				String step = strings[28];
				messagingData.addError(step + FileUtils.getPath(messageURL) + strings[25] + senderName
						+ "", e);
			}

			throw new MessageMappingException(strings[27], e2);
		}
		
		// Any send exception goes to handleHttpSendError, which may store a negative
		// acknowledgement and move the file, and is then rethrown so sendProfileMessages counts a
		// failure.
		try {
			((HttpMessagingClient) messagingData.getConnectionClient()).sendMessage(hmsMessage);
			if (Debug.isDebugMode(this)) {
				Debug.debug(strings[20] + messageProxy.getFilename()
						+ strings[31]
						+ messageProxy.getApplicationType() + strings[29]);
			}

		} catch (Exception e3) {
			handleHttpSendError(messagingData, e3);
			throw e3;
		}

		// The file is removed only after a successful send. If removal fails, the error is
		// recorded, the send still counts as a success, and the file stays in the send directory.
		try {
			messageStore.remove(messageURL);
			if (Debug.isDebugMode(this)) {
				Debug.debug(strings[33]);
			}
		} catch (Exception e) {
			String step = strings[36];
			messagingData.addError(step + FileUtils.getPath(messageURL) + strings[19] + senderName
					+ "", e);
		}

		// A registration failure goes to handleGcsConnectionError, which flags the profile's GCS
		// error, so sendProfileMessages stops the profile after this file.
		try {
			connectionManager.registerFileSent(userProfile, messageProxy);
			if (Debug.isDebugMode(this)) {
				Debug.debug(strings[23]);
			}
		} catch (Exception e) {
			handleGcsConnectionError(messagingData, e);
		}
	}


	/**
	 * Flags a GCS connection error for the profile. When the exception message contains
	 * strings[10], the error is recorded as a NoSuchConnectionException and only this profile
	 * stops. Otherwise it is recorded as a CommunicationException and criticalErrorOccurred is
	 * set, which also stops the remaining profiles.
	 */
	private void handleGcsConnectionError(MessagingData messagingData, Exception e) {
		IMessaging messaging = messagingData.getMessaging();
		MessageProxy messageProxy = messagingData.getMessageProxy();
		
		UserProfile userProfile = messaging.getUserProfile();
		String senderName = DotNetNaming.fromDotNetName(userProfile.getMessaging().getUsername());
		IConnectionManager connectionManager = getConnectionManager();

		String errMessage = e.getMessage();
		connectionManager.setGcsConnectionErrorOccurred(userProfile, true);
		String step = strings[11];
		
		if (errMessage != null && errMessage.indexOf(strings[10]) != -1) {
			Exception exception = new NoSuchConnectionException(step, e);
			messagingData.addError(step + strings[9] + senderName + strings[8]
					+ describeMessage(messageProxy), exception);
			if (ProcessTaskBase.sharedFlag == 0) {
				return;
			}
		}
		Exception exception = new CommunicationException(step, e);
		messagingData.addError(step + strings[12]
				+ describeMessage(messageProxy), exception);
		criticalErrorOccurred = true;
	}


	/**
	 * Records the send failure and flags an HTTP send error for the profile. For errors that
	 * isTemporaryError does not treat as temporary, the clear original content is set on the
	 * proxy, a negative acknowledgement is built, and storeFailedMessage moves the file out.
	 * Temporary errors leave the file in the send directory. handleConnectionException then sets
	 * the connection flags in both cases.
	 */
	private void handleHttpSendError(MessagingData messagingData, Exception e3) {
		IMessaging messaging = messagingData.getMessaging();
		URL messageURL = messagingData.getMessage();
		MessageProxy messageProxy = messagingData.getMessageProxy();
		
		UserProfile userProfile = messaging.getUserProfile();
		String senderName = DotNetNaming.fromDotNetName(messaging.getUsername());
		IConnectionManager connectionManager = getConnectionManager();

		String step = strings[46] + FileUtils.getPath(messageURL) + strings[48]
				+ describeMessage(messageProxy);
		messagingData.addError(step, e3);
		connectionManager.setHttpSendErrorOccurred(userProfile, true);

		// Example: an OperationTimedOutException is temporary, so the file is not moved and no
		// acknowledgement is built.
		if (!isTemporaryError(e3)) {
			
			// Both the negative acknowledgement and the stored rejected copy read the clear
			// content; a hashed original is unhashed first.
			byte[] originalContent = messageProxy.getOriginalContent();
			if (originalContent != null) {
				if (messageProxy.isOriginalContentHashed()) {
					messageProxy.setClearOriginalContent(hashUtils.unhash(originalContent));
					if (ProcessTaskBase.sharedFlag != 0) {
						messageProxy.setClearOriginalContent(originalContent);
					}
				} else {
					messageProxy.setClearOriginalContent(originalContent);
				}
			}
			
			try {
				// A failure to build the acknowledgement is recorded, but storeFailedMessage still
				// runs.
				createAndStoreNegativeOutgoingAcknowledgement(messagingData, e3);
			} catch (Exception e) {
				step = strings[47];
				messagingData.addError(step + FileUtils.getPath(messageURL) + strings[25] + senderName
						+ "", e);
			}
			
			storeFailedMessage(messagingData);
		}
		handleConnectionException(e3, userProfile);
	}

	
	/**
	 * A ConnectionException flags only this profile's HTTP connection error. A
	 * CommunicationException also sets communicationFailed, which ends the whole run through
	 * shouldAbort.
	 */
	void handleConnectionException(Exception e3, UserProfile userProfile) {
		if (e3 instanceof ConnectionException) {
			getConnectionManager().setHttpConnectionErrorOccurred(userProfile, true);
			// Connection failed
			if (ProcessTaskBase.sharedFlag == 0) {
				return;
			}
		}
		if (e3 instanceof CommunicationException) {
			getConnectionManager().setHttpConnectionErrorOccurred(userProfile, true);
			communicationFailed = true;
		}
	}


	/**
	 * CommunicationException, OperationTimedOutException and ConnectionException count as
	 * temporary; every other exception is permanent and makes handleHttpSendError reject the file.
	 */
	@Override
	protected boolean isTemporaryError(Exception e) {
		boolean isTemporaryError = false;
		if (e instanceof CommunicationException) {
			return true;
		}
		if ((Object) e instanceof OperationTimedOutException) {
			return true;
		}
		if (e instanceof ConnectionException) {
			return true;
		}
		return isTemporaryError;
	}


	/**
	 * Builds a negative acknowledgement only when outgoing NACKs are enabled and the failed proxy
	 * is not itself a reply, that is, its responseTo is blank. It fills messagingData with the
	 * spec, acknowledgement directory and processor for the message type, then lets the superclass
	 * create and store the acknowledgement.
	 */
	@Override
	protected void createAndStoreNegativeOutgoingAcknowledgement(MessagingData messagingData, Exception e)
		throws Exception {

		if (!outgoingNackEnabled || messagingData == null || e == null) {
			return;
		}

		MessageProxy messageProxy = messagingData.getMessageProxy();
		if (messageProxy == null
				|| StringUtils.isNotBlank(messageProxy.getResponseTo())) {
			return;
		}
		
		// handleHttpSendError sets this content before calling, so null here means the proxy
		// carried no original content.
		byte[] body = messageProxy.getClearOriginalContent();
		if (body == null) {
			throw new NullPointerException(strings[85]);
		}
		
		MessageSpecManager messageSpecManager = messagingData.getMessageSpecManager();
		String messageType = messageProxy.getApplicationType();
		MessageSpec messageSpec = messageSpecManager.getMessageSpecByType(messageType);
		messagingData.setMessageSpec(messageSpec);
		messagingData.setMessageSpecManager(messageSpecManager);

		MessageStore messageStore = messagingData.getMessageStore();
		URL ackDirectory = messageStore.convertToURL(messageSpec.getAcknowledgementDirectory());
		
		MessageProcessor messageProcessor = messageSpecManager.createMessageProcessor(messageSpec);
		messagingData.setDeprocessDirectory(ackDirectory);
		messagingData.setMessageProcessor(messageProcessor);

		super.createAndStoreNegativeOutgoingAcknowledgement(messagingData, e);

		if (ProcessTaskBase.sharedFlag != 0) {
			throw new NullPointerException(strings[85]);
		}
	}


	/**
	 * Moves a rejected file out of the send directory. With storeRejectedMessage set and clear
	 * content available, the content is stored in the spec's process error directory under the
	 * proxy's file name and the original is removed. Otherwise, or if storing throws, the file is
	 * moved to the HTTP send error directory. The final location is added as an informational
	 * error, and a failed move is added as an error instead.
	 */
	private void storeFailedMessage(MessagingData messagingData) {
		MessageStore messageStore = messagingData.getMessageStore();
		URL messageURL = messagingData.getMessage();
		MessageProxy messageProxy = messagingData.getMessageProxy();
		URL destinationDirectory = messagingData.getErrorDirectory();
		MessageSpecManager messageSpecManager = messagingData.getMessageSpecManager();
		
		try {
			String messageType = messageProxy.getApplicationType();
			MessageSpec messageSpec = messageSpecManager.getMessageSpecByType(messageType);

			boolean messageErrorStored = false;
			try {
				byte[] body = messageProxy.getClearOriginalContent();
				if (body != null) {
					if (storeRejectedMessage) {
						String protectedFileName = messageProxy.getFilename();
						
						URL finalDestinationDirectory = messageStore.convertToURL(
								messageSpec.getProcessErrorDirectory(), protectedFileName);
						destinationDirectory = messageStore.store(body, finalDestinationDirectory);
						// Set only after store returns, so an exception inside the store falls
						// back to the move below.
						messageErrorStored = true;
						
						try {
							// A failed remove after a successful store is only recorded, and the
							// original file also stays in the send directory.
							messageStore.remove(messageURL);
						} catch (Exception e) {
							String step = strings[75];
							messagingData.addError(step + FileUtils.getPath(messageURL) + strings[74], e);
						}
					}	
				}
			} catch (Exception e) {
				if (Debug.isDebugMode(this)) {
					Debug.debug(strings[78], e);
				}
			}

			if (!messageErrorStored) {
				URL httpSendErrorDirectory = messagingData.getHttpSendErrorDirectory();
				destinationDirectory = messageStore.move(messageURL, httpSendErrorDirectory);
			}
			messagingData.addError(strings[77] + destinationDirectory, null);
		} catch (Exception e) {
			messagingData.addError(strings[76] + FileUtils.getPath(messageURL), e);
		}
	}


	/**
	 * Joins the sender, recipient and message ID into one text for error messages; it returns an
	 * empty string when there is no proxy.
	 */
	private String describeMessage(MessageProxy messageProxy) {

		String messageDescription = "";

		if (messageProxy != null) {

			StringBuffer sb = new StringBuffer();

			String sender = DotNetNaming.fromDotNetName(messageProxy.getSender());
			String recipient = DotNetNaming.fromDotNetName(messageProxy.getRecipient());

			sb.append(strings[38]).append(sender).append("");
			sb.append(strings[39]).append(recipient).append("");
			sb.append(strings[37]).append(messageProxy.getMessageID()).append("");

			messageDescription = sb.toString();
		}

		return messageDescription;
	}


	// message texts
	static {
		// Entries are read by fixed position throughout the class, so inserting or reordering
		// entries changes which text each call site uses; several texts appear at more than one
		// position.
		strings = new String[] {
			"HTTP sending was cancelled",
			"HTTP sending was cancelled",
			": too many messages for ",
			"The messages are larger than ",
			"HMS ",
			" bytes",
			" bytes, waiting for ",
			"The messages are larger than ",
			": ",
			" of ",
			"not connected",
			"The mailbox lookup failed",
			": ",
			"No messages to send over HTTP",
			"General",
			"Could not connect over HTTP",
			"Could not connect over HTTP for ",
			"No messages to send over HTTP",
			"HTTP sending started",
			" could not be sent, sender ",
			"Could not send the message ",
			"Could not read the message",
			"Could not read the message ",
			"The message was sent",
			"Could not read the message",
			" could not be read, sender ",
			"Could not map the message",
			"Could not map the message",
			"Could not map the message ",
			" could not be sent",
			" could not be processed",
			" of type ",
			"Could not read the message ",
			"Sending the message",
			"Could not process the message ",
			"data",
			"Could not send the message ",
			", id ",
			"from ",
			", to ",
			"More than ",
			" messages",
			" messages waiting for ",
			"Could not send the messages",
			"",
			": could not send the messages",
			"Could not move the message ",
			"Could not move the message",
			": ",
			": could not set up the HTTP sending",
			"HTTP send",
			"HTTP send",
			"HTTP send",
			"Could not set up the HTTP sending for ",
			"",
			" messages to send over HTTP for ",
			"HTTP sending started",
			"Could not set up the HTTP sending",
			"HTTP send",
			"Could not list the messages: ",
			"",
			"Could not set up the HTTP sending: ",
			"Sending messages over HTTP",
			"Could not set up the HTTP sending: ",
			": could not list the messages",
			"Could not set up the HTTP sending",
			"No HTTP messaging for ",
			"General",
			": could not set up the HTTP sending",
			"Found ",
			"Sending messages over HTTP",
			" - ",
			"maxfilecount",
			"maxtotalfilesize",
			" could not be moved to the error folder",
			"Moving the message ",
			"Could not move the message ",
			"Message moved to ",
			"Could not move the message",
			"The HTTP sending was cancelled",
			"The HTTP sending was cancelled",
			"",
			"The HTTP sending was cancelled",
			": the HTTP sending was cancelled",
			"The HTTP sending was cancelled",
			"data",
			", type ",
			" error(s): ",
			"\n",
			": could not send a message of ",
			": " };
	}


}
