package nz.co.aldazo.hms2.client.task;

import java.net.URL;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.PerformanceLog;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.client.IError;
import nz.co.aldazo.hms2.client.MessagingData;
import nz.co.aldazo.hms2.client.ProcessSummary;
import nz.co.aldazo.hms2.client.standard.ClientRouting;
import nz.co.aldazo.hms2.client.standard.StandardClient;
import nz.co.aldazo.hms2.connection.global.request.ConnectionResultDetailData;
import nz.co.aldazo.hms2.exception.FileSizeRestrictionException;
import nz.co.aldazo.hms2.exception.OperationCancelledException;
import nz.co.aldazo.hms2.exception.OperationTimedOutException;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.messaging.MessageStore;
import nz.co.aldazo.hms2.processor.MessageProcessor;

import org.apache.commons.lang.StringUtils;

public class SendTask extends AbstractTask {
	
	private final Object lock = new Object();

	private static final int DEFAULT_MAX_FILE_COUNT = 500;
	private static final long DEFAULT_MAX_TOTAL_FILE_SIZE = 5242880L; //5MB
	
	static final long defaultTimeoutMillis = 7200000L; //2hrs
	protected long sendThreadTimeout;
	protected int maxFileCount;
	protected long maxTotalFileSize;
	
	private ClientRouting routing = new ClientRouting();

	boolean aborted;
	
	private static final String[] strings = {
		" response",
		"Could not send the messages",
		"HMS ",
		"could not send the messages",
		": ",
		"Sending was cancelled",
		"Could not connect the messaging of ",
		"The messaging connection failed",
		"Sending messages",
		"Send",
		"General",
		"send",
		"Send",
		"could not set up the sending",
		" - ",
		": ",
		"Send",
		"Could not set up the sending: ",
		"JMS",
		"Sending messages",
		"timed out",
		": could not set up the sending of ",
		"More than ",
		" exceeded the limit of ",
		" messages waiting for ",
		": too many messages of ",
		"Sending finished",
		"Sending finished",
		"maxfilecount",
		"maxtotalfilesize",
		"The sending timed out",
		"The sending timed out",
		"The sending timed out",
		"No messages to send",
		"No messages to send",
		"Sending started",
		", type ",
		"\n",
		"Profile ",
		": ",
		" - ",
		": ",
		"data",
		"The total size of the messages exceeds ",
		" for ",
		" bytes",
		"The messages are larger than ",
		"The sending was cancelled",
		"The sending was cancelled",
		"The sending was cancelled",
		"The sending was cancelled",
		": the sending was cancelled" };
	
	/**
	 * Sets the Send thread timeout period. If a Send thread does not complete
	 * its operation within the set amount of time, it will be forcibly killed.
	 * 
	 * @param sendThreadTimeout - the send thread timeout of milliseconds
	 */
	public void setSendThreadTimeout(long sendThreadTimeout) {
		this.sendThreadTimeout = sendThreadTimeout;
	}
	
	/**
	 * Gets the SendThread timeout period.
	 * 
	 * @return - the SendThread timeout period in milliseconds as a long value
	 */
	public long getSendThreadTimeout() {
		return sendThreadTimeout;
	}
	
	/**
	 * Gets the flag that indicates if the task was aborted.
	 * 
	 * @return - true if aborted, false otherwise
	 */
	boolean isCommunicationFailed() {
		return aborted;
	}
	
	/**
	 * Cancels the task. This method is called if the task is going to be aborted.
	 * If the processing thread is waiting for a SendThread to complete its operation,
	 * then this method will release it from its waiting state.
	 */
	@Override
	public void cancel() {
		super.cancel();
		synchronized (getLOCK()) {
			getLOCK().notify(); //release it from waiting for Send thread	
		}	
	}
	
	/**
	 * Convenience method for determining if the task should be aborted.
	 * 
	 * @param profile - the currently active profile
	 * 
	 * @return - true if the task should be aborted
	 */
	boolean shouldAbort(UserProfile profile) {
		return isCancelled() || criticalErrorOccurred || aborted ||
			getConnectionManager().isJmsConnectionErrorOccurred(profile) ||
			getConnectionManager().isGcsConnectionErrorOccurred(profile);
	}
	
	/**
	 * Convenience method for determining when the processing task should stop.
	 * This method is used within the processing loop to indicate if the task can continue.
	 * 
	 * @return - true if the processing task can stop processing, false otherwise
	 */
	boolean shouldStop() {
		return isCancelled() || criticalErrorOccurred || aborted;
	}
	
	/**
	 * Sends any messages that are in a users outbound folder.
	 */
	@Override
	public void perform() {		
		resetState();
		ProcessSummary summary = new ProcessSummary();
		UserProfile[] profiles = getActiveUserProfiles();
		int index = 0;
		
		//if no active user profiles
		if (profiles.length == 0) {			
			finishNoProfiles();
			return;
		}
		int otid = userInterface.showTask(strings[19]);
		int filesToSend = countPendingMessages(profiles);
		userInterface.updateTask(otid, true);		
		if (filesToSend == 0) {
			finishNothingSent();
			return;
		}
		//if the process has been cancelled
		if (isCancelled()) {
			finishCancelled();
			return;
		}
		int progressTicket = userInterface.showProgress(strings[8], filesToSend);
		//list for collecting file limit warnings for the admin email
		List fileLimitWarnings = new LinkedList();
		//for each user profile
		do {
			//check if the task has been cancelled
			if (shouldStop()) {
				break;
			}
			//only bother procesing profiles that are active and connected
			if (!getConnectionManager().isConnected(profiles[index]) && ProcessTaskBase.sharedFlag == 0)
				continue;
			
			String username = profiles[index].getName();
			String mailboxName = profiles[index].getMessaging().getMailbox();
			String sessionID = profiles[index].getMessaging().getSessionID();
			MessageSpecManager messageSpecManager = profiles[index].getMessageSpecManager();
			if (messageSpecManager.getMessageSpecs().length == 0 && ProcessTaskBase.sharedFlag == 0)
				continue;
			MessageStore messageStore = profiles[index].getMessageStore();
			//initialise the MessagingData
			MessagingData message = new MessagingData();	
			message.setMessaging(profiles[index].getMessaging());
			message.setMessageStore(messageStore);
			message.setMessageSpecManager(messageSpecManager);

			//show the current profile that we are sending for
			userInterface.setUsername(username + strings[15] +
				DotNetNaming.fromDotNetName(mailboxName) + "");					
			
			//get all of the files in the sending directory
			URL[] entries = null;
			try {
				//set the error folder
				message.setErrorDirectory(messageStore.convertToURL(
					messageSpecManager.getSendErrorDirectory()));
				entries = messageStore.list(messageStore.convertToURL(
					messageSpecManager.getSendDirectory()));
				if (entries.length == 0 && ProcessTaskBase.sharedFlag == 0)
					continue;						
			}
			catch (Exception ex) {
				String msg = strings[2] + StandardClient.version +
					strings[13] + strings[21] + username + "";
				logToErrorLog(msg, ex, sessionID, mailboxName);
				summary.addMessage(username, strings[14], strings[17] +
					ex.getMessage());
				//continue to the next profile
				continue;	
			}
			refreshFileRestrictionSettings(profiles[index]);
			int totalSizes = 0, count = 0, errorCount = 0;
			int messageTicket = userInterface.showIndentedProgress(username, entries.length);
			
			//process each message
			//for each file
			for (int a = 0; a < entries.length; a++) {
				//check if the task has been cancelled
				if (shouldAbort(profiles[index])) {
					break;
				}
				
				URL file = entries[a];
				Date start = new Date();
				//check if file count has been exceeded
				if (checkFileCountLimit(count, username, sessionID, mailboxName, fileLimitWarnings) &&
						ProcessTaskBase.sharedFlag == 0)
					break;
				int fileSize = getUncompressedSize(file, messageStore);
				//check if size limit has been exceeded
				if (checkTotalSizeLimit(totalSizes + fileSize, username, sessionID, mailboxName,
					fileLimitWarnings) && ProcessTaskBase.sharedFlag == 0)
					break;
				
				message.setMessage(file);
				//boolean for checking if the operation timed out
				boolean timeout = false;
				String messageType = strings[10];

				//create the send thread and start it
				SendThread sendThread = new SendThread(this, message, routing);
				sendThread.start();
				synchronized (getLOCK()) {
					if (!sendThread.isCompleted()) {
						try {
							//wait for the thread to finish
							getLOCK().wait(sendThreadTimeout);	
						}
						catch (Exception ex) {}
					}				
				}				
				if (!sendThread.isCompleted()) {
					if (!isCancelled()) {
						timeout = true;
						Date end = new Date();
						getPerformanceLog().logServerResponseTime(
							mailboxName, strings[18], strings[11],
							start, end, strings[20]);
					}
					Utils.killThread(sendThread);//stop the thread
				}
				//record if the thread was successful
				boolean sent = sendThread.isSent();
				MessageProxy proxy = message.getMessageProxy();
				if (proxy != null) {
					messageType = getType(proxy);
				}
				else {
					try {
						Object obj = FileUtils.deserialize(messageStore.retrieve(entries[a]));
						proxy = (MessageProxy)obj;
						message.setMessageProxy(proxy);
						messageType = getType(proxy);
					}
					catch (Exception ex) {}					
				}
				//report the errors
				IError[] errors = message.getErrors();
				if (errors.length > 0) {
					errorCount++;
					reportErrors(summary, username, messageType, errors, proxy, errorCount,
								 sessionID, mailboxName);						
				}
				if (sent) {
					recordSuccess(summary, messageTicket, progressTicket, username, messageType, proxy);
					//track amount of files and sizes
					count++;
					totalSizes += fileSize;
				}
				else {
					//failure
					summary.addFailure(username, messageType);
					//report timeout
					if (timeout) {
						recordTimeout(summary, username, mailboxName, sessionID, messageType, proxy);
					}
					else {
						if (isCancelled()) {
							recordCancelled(summary, username, mailboxName, sessionID, messageType);
						}
					}
				}
				//report serious system exceptions
				if (criticalErrorOccurred || aborted) {
					String msg = strings[7];
					userInterface.showWarning(msg);
					summary.addMessage(username, messageType, msg);
					break; //breaks the file loop
				}
				
				//report if the GCS or JMS connection is down
				if (getConnectionManager().isGcsConnectionErrorOccurred(profiles[index]) ||
					getConnectionManager().isJmsConnectionErrorOccurred(profiles[index])) {
					String msg = strings[6] + username + "";
					userInterface.showWarning(msg);
					summary.addMessage(username, messageType, msg);
					break; //breaks the file loop
				}
			} //end for (file count)
			
			ConnectionResultDetailData crdd = getConnectionManager().
				getConnectionResultDetailData(profiles[index]);
			if (crdd != null) {
				crdd.setJmsSentCount(count);
			}
		} //end while (user profile count)
		while (++index < profiles.length && ProcessTaskBase.sharedFlag == 0);
		
		//report serious system exceptions
		if (isCancelled()) {
			logProcessSummary(strings[12], summary, fileLimitWarnings);
			setState(3);
			return;
		}
		if (criticalErrorOccurred || aborted) {
			logProcessSummary(strings[9], summary, fileLimitWarnings);
			setState(2);
			return;
		}
		logProcessSummary(strings[16], summary, fileLimitWarnings);
		if (getState() == 0) {
			setState(1);
		}
	}
	
	/**
	 * Gets the uncompressed size of a MessageProxy so that it can be counted towards
	 * the total limits for all files.
	 * 
	 * @param file - the file reference for the message
	 * @param messageStore - the MessageStore object to use for retrieving the file
	 * @return - the uncompressed size of a file
	 */
	private int getUncompressedSize(URL file, MessageStore messageStore) {
		int size = 0;
		try {
			MessageProxy proxy = (MessageProxy)FileUtils.
				deserialize(messageStore.retrieve(file));
			size = proxy.getUncompressedContentSize();
		}
		catch (Exception ex) {}
		return size;
	}
	
	/**
	 * Determines if the file count limit has been exceeded or not.
	 * If it is, an entry is logged into the error log for the user profile.
	 * Furthermore a warning message is added to the admin email sent at the end of the
	 * process cycle.
	 * 
	 * @param count - the count of total files sent thus far
	 * @param username - the username
	 * @param sessionID - the session ID
	 * @param mailboxName - the mailbox ID
	 * @param fileLimitWarnings - the list that collects file limit warnings
	 * 
	 * @return - true if the file limit was exceeded, false otherwise
	 */
	private boolean checkFileCountLimit(int count, String username,
		String sessionID, String mailboxName, List fileLimitWarnings) {		
		if (maxFileCount != -1 && count >= maxFileCount) {
			reportFileCountExceeded(username, sessionID, mailboxName, fileLimitWarnings);
			return true;
		}
		return false;
	}
	
	/**
	 * Records the fact that the file count limit was exceeded by entering
	 * an entry into the error log. In addition, a warning message is added to
	 * the collection of messages that will be included in the admin email sent
	 * at the end of the monitoring cycle.
	 * 
	 * @param username - the username
	 * @param sessionID - the session ID
	 * @param mailboxName - the mailbox ID
	 * @param fileLimitWarnings - the List to collect the admin email warning
	 */
	private void reportFileCountExceeded(String username, String sessionID,
		String mailboxName, List fileLimitWarnings) {	
		
		Exception e = new FileSizeRestrictionException(strings[23] +
			maxFileCount + strings[25]);
		userInterface.showWarning(strings[22] + maxFileCount + strings[24] + username + "");
		logToErrorLog(strings[2] + StandardClient.version + strings[26] + username + "", e, 
			sessionID, mailboxName);
		fileLimitWarnings.add(strings[22] + maxFileCount +
			strings[24] + username + "");
	}
	
	/**
	 * Determines if the total sizes limit has been exceeded or not.
	 * If it is, an entry is logged into the error log for the user profile.
	 * Furthermore a warning message is added to the admin email sent at the end of the
	 * process cycle.
	 * 
	 * @param totalSizes - the total size in bytes thus far
	 * @param username - the username
	 * @param sessionID - the session ID
	 * @param mailboxName - the mailbox ID
	 * @param fileLimitWarnings - the list that collects file limit warnings
	 * 
	 * @return - true if the total sizes limit was exceeded, false otherwise
	 */
	private boolean checkTotalSizeLimit(long totalSizes, String username,
		String sessionID, String mailboxName, List fileLimitWarnings) {
		
		if (maxTotalFileSize != -1 && totalSizes > maxTotalFileSize) {
			reportTotalSizeExceeded(username, sessionID, mailboxName, fileLimitWarnings);
			return true;
		}
		return false;
	}
	
	/**
	 * Records the fact that the total file size limit was exceeded by entering an entry
	 * into the error log. In addition, a warning message is added to the collection of messages
	 * that will be included in the admin email sent at the end of the monitoring cycle.
	 * 
	 * @param username - the username
	 * @param sessionID - the session ID
	 * @param mailboxName - the mailbox ID
	 * @param fileLimitWarnings - the List to collect the admin email warning
	 */
	private void reportTotalSizeExceeded(String username, String sessionID,
		String mailboxName, List fileLimitWarnings) {	
		
		Exception e = new FileSizeRestrictionException(strings[23] + maxTotalFileSize + strings[45]);
		userInterface.showWarning(strings[46] + maxTotalFileSize + strings[44] + username + "");
		logToErrorLog(strings[2] + StandardClient.version + strings[26] + username + "", e, 
			sessionID, mailboxName);
		fileLimitWarnings.add(strings[46] + maxTotalFileSize +
			strings[44] + username + "");
	}
	
	/**
	 * Creates a nugget entry to indicate that the process task was cancelled.
	 */
	private void finishCancelled() {
		getConfiguration().getEventLog().log(strings[5]);
		setState(3);	
	}

	/**
	 * Creates a nugget entry to indicate that no messages were sent,
	 * even though the user profiles were connected.
	 */
	private void finishNothingSent() {
		userInterface.showText(strings[28]);
		getConfiguration().getEventLog().log(strings[27]);
		setState(1);		
	}

	/**
	 * Creates a nugget entry to indicate that no user profiles were active
	 * to sent messages for.
	 */
	private void finishNoProfiles() {
		userInterface.showText(strings[35]);
		getConfiguration().getEventLog().log(strings[34]);
		setState(1);		
	}
	
	/**
	 * Sets the cancelled flag back to false so that the
	 * task can run if it has been halted during a process cycle.
	 * Furthermore, creates a nugget entry in the event log to indicate
	 * that the process task has started.
	 */
	private void resetState() {
		setCancelled(false);
		setState(0);
		getConfiguration().getEventLog().log(strings[36]);	
	}

	/**
	 * Records a successful delivery of a message. It does this by
	 * updating the user interface fields and recording the operation in the process summary.
	 * 
	 * @param summary - the process summary
	 * @param messageTicket - the ticket for the message progress bar
	 * @param progressTicket - the ticket for the total progress bar
	 * @param username - the username of the user profile
	 * @param messageType - the type of the message
	 * @param proxy - the transient MessageProxy containing message details
	 */
	private void recordSuccess(ProcessSummary summary, int messageTicket, int progressTicket,
		String username, String messageType, MessageProxy proxy) {
		userInterface.updateBytesSent(proxy.getContentSize());
		userInterface.updateProgress(messageTicket);
		userInterface.updateProgress(progressTicket);
		summary.addSuccess(username, messageType);
	}

	/**
	 * Records the cancellation of a message delivery operation
	 * 
	 * @param summary - the process summary
	 * @param username - the username
	 * @param mailboxName - the mailbox ID
	 * @param sessionID - the session ID
	 * @param messageType - the type of the message
	 */
	private void recordCancelled(ProcessSummary summary, String username,
		String mailboxName, String sessionID, String messageType) {
		
		Exception e = new OperationCancelledException(strings[47]);//$NON-NLS-1$
		userInterface.showWarning(strings[48]);//$NON-NLS-1$
		summary.addMessage(username, messageType, strings[50]);//$NON-NLS-1$
		logToErrorLog(strings[2] + //$NON-NLS-1$
			StandardClient.version + strings[51] +//$NON-NLS-1$
			strings[49], e, sessionID, mailboxName);//$NON-NLS-1$
	}
	
	/**
	 * Records the timeout of an operation by reporting
	 * the exception to the error log for the specified user profile
	 * and by adding a message to the process summary.
	 * 
	 * @param summary - the process summary
	 * @param username - the username
	 * @param mailboxName - the mailbox ID
	 * @param sessionID - the session ID
	 * @param messageType - the type of the message
	 * @param proxy - the associated MessageProxy
	 */
	private void recordTimeout(ProcessSummary summary, String username,
		String mailboxName, String sessionID, String messageType, MessageProxy proxy) {
		
		Exception e = new OperationTimedOutException(strings[31]);
		summary.addMessage(username, messageType, strings[32]);
		logToErrorLog(strings[2] + StandardClient.version +
			strings[33] + (proxy == null ? "" : "\n" +
			proxy.toString()), e, sessionID, mailboxName);
	}
	
	/**
	 * Counts the amount of pending messages that are in the outbound folder
	 * for the currently active users. If any errors occur during the listing process,
	 * they are logged into the error log.
	 * 
	 * @return - the amount of pending messages to deliver
	 */
	private int countPendingMessages(UserProfile[] profiles) {	
		int amount = 0;
		int a = 0;
		do {
			if (criticalErrorOccurred)
				break;
			//only process connected profiles
			if (!getConnectionManager().isConnected(profiles[a]) &&
					ProcessTaskBase.sharedFlag == 0)
				continue;
			MessageSpecManager messageSpecManager = profiles[a].getMessageSpecManager();
			MessageStore messageStore = profiles[a].getMessageStore();
			int fCount;
			try {
				//get number of files in the outbound folder
				fCount = messageStore.list(messageStore.convertToURL(
					messageSpecManager.getSendDirectory())).length;
				amount += fCount;
			}
			catch (Exception ex) {
				//log exceptions to the log file if in debug mode
				if (Debug.isDebugMode(this)) {
					Debug.debug(strings[1], ex);
				}
				String sessionID = getSessionID(profiles[a]);
				String mailboxName = getUsername(profiles[a]);
				String msg = strings[2] + StandardClient.version +
					strings[4] + strings[3];
				logToErrorLog(msg, ex, sessionID, mailboxName);
				continue;
			}
			ConnectionResultDetailData crdd = getConnectionManager().
				getConnectionResultDetailData(profiles[a]);
			if (crdd != null) {
				crdd.setTotalJmsMsgsToSend(fCount);
			}
		}
		while (++a < profiles.length && ProcessTaskBase.sharedFlag == 0);
		return amount;
	}
	
	/**
	 * Reports an array of errors to the process summary and the error log.
	 * It goes through each member of the array and reports the error message and related
	 * details accordingly.
	 * 
	 * @param summary - the process summary
	 * @param username - the username
	 * @param messageType - the type of the message
	 * @param errors - the array of errors to report
	 * @param proxy - the transient MessageProxy object
	 * @param errorCount - the amount of failures that have occurred thus far
	 * @param sessionID - the session ID
	 * @param mailboxName - the mailbox ID
	 */
	private void reportErrors(ProcessSummary summary, String username, String messageType,
		IError[] errors, MessageProxy proxy, int errorCount, String sessionID, String mailboxName) {

		//log all messages in the error array
		for (int b = 0; b < errors.length; b++) {
			String msg = null;
			//first message is prefixed with the error count
			if (b == 0) {
				msg = "" + errorCount + strings[41] + errors[b].getMessage() + //$NON-NLS-1$
					(errors[b].getException() == null ? "" : strings[42] +//$NON-NLS-1$
					errors[b].getException().getMessage());
			}
			//last message gets an extra suffix
			else if (b == errors.length - 1) {
				msg = errors[b].getMessage() + (errors[b].getException() == null ?
					"" : strings[42] + errors[b].getException().getMessage()) + strings[38];//$NON-NLS-1$
			}
			else {
				msg = errors[b].getMessage() + (errors[b].getException() == null ?
					"" : strings[42] + errors[b].getException().getMessage());
			}
			summary.addMessage(username, messageType, msg);
			if (errors[b].getException() != null) {
				//log the exception to the error log with more detail
				logToErrorLog(strings[2] + StandardClient.version +
					strings[39] + username + strings[37] + messageType + strings[40] +
					errors[b].getMessage() + (proxy == null ? "" : "\n" +
					proxy.toString()), errors[b].getException(), sessionID, mailboxName);
			}	
		}
	}

	/**
	 * Gets the type of the MessageProxy. The type is the application type,
	 * with a suffix appended when the responseTo field is set.
	 * 
	 * @param proxy - the transient MessageProxy object
	 * @return - the type of the message
	 */
	@Override
	protected String getType(MessageProxy proxy) {
		String responseTo = proxy.getResponseTo();
		return proxy.getApplicationType() + ((responseTo == null || responseTo.length() == 0) ?
			"" : strings[0]);
	}
	
	/**
	 * Convenience method for gaining access to the PerformanceLog from
	 * the Configuration object.
	 * 
	 * @return - the application's PerformanceLog object
	 */
	PerformanceLog getPerformanceLog() {
		return getConfiguration().getPerformanceLog();
	}
	
	/**
	 * Gets the file count limit and total file size limit for a user profile.
	 * These settings dictate if any limitations need to be imposed on the amount of files that
	 * are sent by a user in a process cycle.
	 * 
	 * @param profile - the UserProfile object
	 */
	protected void refreshFileRestrictionSettings(UserProfile profile) {
		maxFileCount = Utils.getIntValue(profile.
			getProfileSetting(strings[29]), DEFAULT_MAX_FILE_COUNT);
		maxTotalFileSize = Utils.getLongValue(profile.
			getProfileSetting(strings[30]), DEFAULT_MAX_TOTAL_FILE_SIZE);		
	}
	
	/**
	 * Creates a negative outgoing acknowledgement if Outgoing NACK is enabled.
	 * 
	 * @param message - the MessagingData object
	 * @param ex - the exception to report
	 * @throws Exception - thrown if the nack fails to create 
	 */
	@Override
	protected void createAndStoreNegativeOutgoingAcknowledgement(MessagingData message,
			Exception ex) throws Exception {
		
		//only when Outgoing NACKs are enabled and there is an exception to report
		if (outgoingNackEnabled && message != null && ex != null) {
			//try to get hold of the original MessageProxy
			MessageProxy proxy = message.getMessageProxy();

			//messages with a responseTo value get no Outgoing NACK
			if (proxy != null && !StringUtils.isNotBlank(proxy.getResponseTo())) {
				if (proxy.getClearOriginalContent() != null) {
					//now create the Outgoing NACK
					MessageSpecManager messageSpecManager = message.getMessageSpecManager();
					MessageSpec msgSpec = messageSpecManager.
						getMessageSpecByType(proxy.getApplicationType());
					message.setMessageSpec(msgSpec);
					message.setMessageSpecManager(messageSpecManager);
					URL nackDir = message.getMessageStore().
						convertToURL(msgSpec.getAcknowledgementDirectory());
					//retrieve the correct MessageProcessor to use for processing
					//the negative acknowledgement to the directory specified by
					//the message specification
					MessageProcessor mProcessor =
						messageSpecManager.createMessageProcessor(msgSpec);
					//set these fields for the MessagingData in order to create
					//the negative acknowledgement
					message.setDeprocessDirectory(nackDir);
					message.setMessageProcessor(mProcessor);
					super.createAndStoreNegativeOutgoingAcknowledgement(message, ex);
				}
				else {
					throw new NullPointerException(strings[43]);
				}
			}
		}
	}

	public Object getLOCK() {
		return lock;
	}

}
