/*
 * Builds and configures the client's task objects from integer type codes. getTask passes the code
 * to createTask, which dispatches to one protected creator per code; that creator reads the limits
 * and timeouts it needs from the system profile through small getters and sets them on a new task.
 * getTask then gives the task this factory's configuration and connection manager. Settings are
 * read again on every call, so a changed profile value affects only tasks created afterwards.
 */
package nz.co.aldazo.hms2.client.task;

import java.util.Properties;

import nz.co.aldazo.hms2.ApplicationDefaults;
import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.client.standard.IConnectionManager;
import nz.co.aldazo.hms2.config.IConfiguration;
import nz.co.aldazo.hms2.exception.TaskCreationException;

public class TaskFactory {
	
	/**
	 * Type codes accepted by getTask, numbered 0 to 18 with no gaps; each one matches exactly one
	 * case in createTask, so a new code needs both a constant here and a case there.
	 */
	public final static int TASK_BEFORE_CONNECTION_COMMAND = 0;
	public final static int TASK_AFTER_CONNECTION_COMMAND = 1;
	public final static int TASK_RUN = 2;
	public final static int TASK_CERTIFICATE_EXPIRY_MONITORING = 3;
	public final static int TASK_OPEN_GCS_CONNECTION = 4;
	public final static int TASK_MIGRATION = 5;
	public final static int TASK_OPEN_MESSAGING_CONNECTION = 6;
	public final static int TASK_PROCESS = 7;
	public final static int TASK_SEND = 8;
	public final static int TASK_HTTP_SEND = 9;
	public final static int TASK_HTTP_RECEIVE = 10;
	public final static int TASK_RECEIVE = 11;
	public final static int TASK_DEPROCESS = 12;
	public final static int TASK_DEPROCESS_PENDING = 13;
	public final static int TASK_DEPROCESS_LF = 14;
	public final static int TASK_SEND_LF = 15;
	public final static int TASK_RECEIVE_LF = 16;
	public final static int TASK_ACKNOWLEDGE = 17;
	public final static int TASK_ACKNOWLEDGE_HTTP_SEND = 18;
	
	/**
	 * 	Represents the configuration.
	 */
	private final IConfiguration configuration;
	
	/**
	 * Shared by every task this factory hands out; getTask gives each task the same instance
	 * rather than a new one per task.
	 */
	private final IConnectionManager connectionManager;

	/**
	 * Setting keys and messages.
	 */
	private static final String[] strings = {
		"command.after.connection",
		"after connection",
		"Could not create the task",
		"Unknown task ",
		"timeout.send.largefile",
		"before connection",
		"command.before.connection",
		"timeout.command",
		"timeout.receiving",
		"timeout.send.thread",
		"client.restricted.files",
		"|,; ",
		"incoming.store.retry.interval",
		"timeout.receiving.thread",
		"file.fullpath.maxlength",
		"incoming.store.attempts",
		"timeout.receive.largefile",
		"filename.maxlength"
	};

	/**
	 * Both references are kept as given and used later: the configuration for setting lookups, and
	 * both are passed to every task getTask returns.
	 */
	public TaskFactory(final IConfiguration configuration, final IConnectionManager connectionManager) {
		this.configuration = configuration;
		this.connectionManager = connectionManager;
	}
	
	/**
	 * Returns null for an unknown code, and also when a creator declines to build, as the command
	 * creators do for a blank command, so callers must check for null. Configuration and
	 * connection manager are set only after creation, so creator methods cannot rely on the task
	 * already having them.
	 */
	public Task getTask(final int taskType) {
		final Task task = createTask(taskType);
		if (task == null) {
			return null;
		}
		
		task.setConfiguration(this.configuration);
		task.setConnectionManager(this.connectionManager);		
		return (task);
	}
	
	/**
	 * Any TaskCreationException thrown here is caught, logged only in debug mode, and turned into
	 * a null result, so getTask never passes that exception on to its caller.
	 */
	private Task createTask(final int tasktype) {
		int taskSwitch = tasktype;
		Task task;
		
		try
		{
			task = null;
			switch (taskSwitch)
			{
			case TASK_BEFORE_CONNECTION_COMMAND:
				task = createBeforeCommandTask();
				break;
					
			case TASK_AFTER_CONNECTION_COMMAND:
				task = createAfterCommandTask();
				break;
				
			case TASK_RUN:
				task = createRunTask();
				break;
				
			case TASK_CERTIFICATE_EXPIRY_MONITORING:
				task = createCertificateExpiryMonitoringTask();
				break;
				
			case TASK_OPEN_GCS_CONNECTION:
				task = createOpenGcsConnectionTask();
				break;
								
			case TASK_MIGRATION:
				task = createMigrationTask();
				break;
				
			case TASK_OPEN_MESSAGING_CONNECTION:
				task = createOpenMessagingConnectionTask();
				break;
					
			case TASK_PROCESS:
				task = createProcessTask();
				break;
				
			case TASK_SEND:
				task = createSendTask();
				break;
			
			case TASK_HTTP_SEND:
				task = createHttpSendTask();
				break;
				
			case TASK_HTTP_RECEIVE:
				task = createHttpReceiveTask();
				break;
				
			case TASK_RECEIVE:
				task = createReceiveTask();
				break;
				
			case TASK_DEPROCESS:
				task = createDeprocessTask();
				break;
				
			case TASK_DEPROCESS_PENDING:
				task = createDeprocessPendingTask();
				break;
				
			case TASK_DEPROCESS_LF:
				task = createDeprocessLFTask();
				break;
				
			case TASK_SEND_LF:
				task = createSendLFTask();
				break;
				
			case TASK_RECEIVE_LF:
				task = createReceiveLFTask();
				break;
				
			case TASK_ACKNOWLEDGE:
				task = createAcknowledgementTask();
				break;
				
			case TASK_ACKNOWLEDGE_HTTP_SEND:
				task = createHttpSendAcknowledgementTask();
				break;
				
			// The message joins the prefix with the code, so code 42 yields "Unknown task 42"; it
			// is logged by the catch below rather than reaching the caller.
			default: 
				throw new TaskCreationException(
						strings[3]
					  + taskSwitch);
			}
		} catch (TaskCreationException e) {
			if (Debug.isDebugMode(this)) {
				Debug.debug(strings[2], e);
			}
			// Clears any partial result so a failed creation always yields null.
			task = null;
		}
		
		return (task);
	}

	/**
	 * Reads the before-connection command from the system profile; a missing value or one made
	 * only of whitespace means no task, so getTask returns null for this code.
	 */
	protected Task createBeforeCommandTask() {

		String command = this.configuration.getSystemProfileSetting(strings[6]);
		
		if (command == null || command.trim().length() == 0) {
			return (null);
		}
		
		long timeout = getCommandTimeout();
		CommandTask commandTask = new CommandTask();
		commandTask.setCommand(command);
		commandTask.setTimeout(timeout);
		// The label ("before connection") tells this command task apart from the after-connection
		// one, which is built the same way with a different key and label.
		commandTask.setType(strings[5]);
		
		return (commandTask);
	}
	
	/**
	 * Mirrors createBeforeCommandTask, reading the after-connection key; a blank command again
	 * gives null. Both command tasks use the same command timeout.
	 */
	protected Task createAfterCommandTask() {
		String command = this.configuration.getSystemProfileSetting(strings[0]);
		if (command == null || command.trim().length() == 0) {
			return (null);
		}
		
		long timeout = getCommandTimeout();
		CommandTask commandTask = new CommandTask();
		commandTask.setCommand(command);
		commandTask.setTimeout(timeout);
		commandTask.setType(strings[1]);
		
		return (commandTask);
	}

	/**
	 * The run task gets a reference back to this factory rather than settings read here.
	 */
	protected Task createRunTask() {
		RunTask task = new RunTask();
		task.setTaskFactory(this);
		return task;
	}
	
	/**
	 * This task and the next three are created with no profile settings; they get only the
	 * configuration and connection manager that getTask adds.
	 */
	protected Task createCertificateExpiryMonitoringTask() {
		return (new CertificateExpiryMonitoringTask());
	}
	
	protected Task createOpenGcsConnectionTask() {
		return (new OpenGcsConnectionTask());
	}
	
	protected Task createMigrationTask() {
		return (new MigrationTask());
	}

	protected Task createOpenMessagingConnectionTask() {
		return (new OpenMessagingConnectionTask());
	}

	/**
	 * Sets the send-thread timeout, both name-length limits, and the incoming-store retry pair
	 * (attempts and interval), each read through the getters below.
	 */
	protected Task createSendTask() {
		final int incomingStoreAttempts = getIncomingStoreAttempts();
		final long incomingStoreRetryInterval = getIncomingStoreRetryInterval();
		final long sendThreadTimeout = getSendThreadTimeout();
		final SendTask sendTask = new SendTask();
		sendTask.setSendThreadTimeout(sendThreadTimeout);
		sendTask.setFilenameMaxLength(getFilenameMaxLength());
		sendTask.setFileFullPathMaxLength(getFileFullPathMaxLength());
		sendTask.setIncomingStoreAttemps(incomingStoreAttempts);
		sendTask.setIncomingStoreRetryInterval(incomingStoreRetryInterval);
		
		return (sendTask);
	}
	

	/**
	 * Gets the same name-length limits and incoming-store retry pair as createSendTask but no
	 * send-thread timeout.
	 */
	protected Task createHttpSendTask() {
		final int incomingStoreAttempts = getIncomingStoreAttempts();
		final int defaultIncomingStoreAttempts = getIncomingStoreAttempts();
		final long incomingStoreRetryInterval = getIncomingStoreRetryInterval();
		final HttpSendTask sendTask = new HttpSendTask();
		sendTask.setFilenameMaxLength(getFilenameMaxLength());
		sendTask.setFileFullPathMaxLength(getFileFullPathMaxLength());
		sendTask.setIncomingStoreAttemps(incomingStoreAttempts);
		sendTask.setIncomingStoreRetryInterval(incomingStoreRetryInterval);
		
		return (sendTask);
	}
	
	/**
	 * Receives only the two name-length limits.
	 */
	protected Task createHttpReceiveTask() {
		final HttpReceiveTask task = new HttpReceiveTask();
		
		task.setFilenameMaxLength(getFilenameMaxLength());
		task.setFileFullPathMaxLength(getFileFullPathMaxLength());
		
		return (task);
	}
	
	/**
	 * Combines two separate timeouts, one for receiving and one for the receiving thread, each
	 * with its own key and fallback.
	 */
	protected Task createReceiveTask() {
		long receivingTimeout = getReceivingTimeout();
		long receivingThreadTimeout = getReceivingThreadTimeout();
		
		ReceiveTask task = new ReceiveTask();
		task.setFilenameMaxLength(getFilenameMaxLength());
		task.setFileFullPathMaxLength(getFileFullPathMaxLength());
		task.setReceivingTimeout(receivingTimeout);
		task.setReceivingThreadTimeout(receivingThreadTimeout);
		
		return (task);
	}

	/**
	 * Unlike the send tasks, the process and deprocess tasks also get the restricted-file list
	 * from getRestrictedFiles together with the length limits and retry pair.
	 */
	protected Task createProcessTask() {
		int incomingStoreAttempts = getIncomingStoreAttempts();
		long incomingStoreRetryInterval = getIncomingStoreRetryInterval();
		
		ProcessTask task = new ProcessTask();	
		task.setRestrictedFiles(getRestrictedFiles());
		task.setFilenameMaxLength(getFilenameMaxLength());
		task.setFileFullPathMaxLength(getFileFullPathMaxLength());
		task.setIncomingStoreAttemps(incomingStoreAttempts);
		task.setIncomingStoreRetryInterval(incomingStoreRetryInterval);
		
		return (task);
	}

	/**
	 * Configured exactly as createProcessTask, including the restricted-file list.
	 */
	protected Task createDeprocessTask() {
		int incomingStoreAttempts = getIncomingStoreAttempts();
		long incomingStoreRetryInterval = getIncomingStoreRetryInterval();
		
		DeprocessTask task = new DeprocessTask();
		task.setRestrictedFiles(getRestrictedFiles());
		task.setFilenameMaxLength(getFilenameMaxLength());
		task.setFileFullPathMaxLength(getFileFullPathMaxLength());
		task.setIncomingStoreAttemps(incomingStoreAttempts);
		task.setIncomingStoreRetryInterval(incomingStoreRetryInterval);
		
		return (task);
	}
	
	/**
	 * Gets the send-thread timeout that createSendTask also uses, plus the name-length limits.
	 */
	protected Task createAcknowledgementTask() {
		long sendThreadTimeout = getSendThreadTimeout();
		
		AcknowledgementTask task = new AcknowledgementTask();
		task.setFilenameMaxLength(getFilenameMaxLength());
		task.setFileFullPathMaxLength(getFileFullPathMaxLength());
		task.setSendThreadTimeout(sendThreadTimeout);
		
		return (task);
	}

	/**
	 * Gets only the name-length limits, with no timeout.
	 */
	protected Task createHttpSendAcknowledgementTask() {
		HttpSendAcknowledgementTask task = new HttpSendAcknowledgementTask();
		task.setFilenameMaxLength(getFilenameMaxLength());
		task.setFileFullPathMaxLength(getFileFullPathMaxLength());
		
		return (task);
	}
	
	/**
	 * Same configuration as createDeprocessTask, applied to the pending-deprocess task.
	 */
	protected Task createDeprocessPendingTask() {
		int incomingStoreAttempts = getIncomingStoreAttempts();
		long incomingStoreRetryInterval = getIncomingStoreRetryInterval();
		
		DeprocessPendingTask task = new DeprocessPendingTask();
		task.setRestrictedFiles(getRestrictedFiles());
		task.setFilenameMaxLength(getFilenameMaxLength());
		task.setFileFullPathMaxLength(getFileFullPathMaxLength());
		task.setIncomingStoreAttemps(incomingStoreAttempts);
		task.setIncomingStoreRetryInterval(incomingStoreRetryInterval);
		
		return (task);
	}
	
	/**
	 * Same configuration as createDeprocessTask, applied to the large-file deprocess task.
	 */
	protected Task createDeprocessLFTask() {
		int incomingStoreAttempts = getIncomingStoreAttempts();
		long incomingStoreRetryInterval = getIncomingStoreRetryInterval();
		
		DeprocessLargeFileTask task = new DeprocessLargeFileTask();
		task.setRestrictedFiles(getRestrictedFiles());
		task.setFilenameMaxLength(getFilenameMaxLength());
		task.setFileFullPathMaxLength(getFileFullPathMaxLength());
		task.setIncomingStoreAttemps(incomingStoreAttempts);
		task.setIncomingStoreRetryInterval(incomingStoreRetryInterval);
		
		return (task);
	}
	
	/**
	 * The large-file send timeout comes from its own key with a fallback of 10800000, separate
	 * from the normal send-thread timeout.
	 */
	protected Task createSendLFTask() {
		long sendLargeFileTimeout = getSendLargeFileTimeout();
		
		SendLargeFileTask task = new SendLargeFileTask();
		task.setFilenameMaxLength(getFilenameMaxLength());
		task.setFileFullPathMaxLength(getFileFullPathMaxLength());
		task.setSendLFTTimeout(sendLargeFileTimeout);
		
		return (task);
	}
	
	/**
	 * Mirrors createSendLFTask using the large-file receive key, with the same 10800000 fallback.
	 */
	protected Task createReceiveLFTask() {
		long receiveLargeFileTimeout = getReceiveLargeFileTimeout();
		
		ReceiveLargeFileTask task = new ReceiveLargeFileTask();
		task.setFilenameMaxLength(getFilenameMaxLength());
		task.setFileFullPathMaxLength(getFileFullPathMaxLength());
		task.setReceivLFTimeout(receiveLargeFileTimeout);
		
		return (task);
	}
	
	/**
	 * Shared by both command creators; Utils.getLongValue supplies 300000 as the fallback for the
	 * setting.
	 */
	private long getCommandTimeout() {
		final String profileTimeout = this.configuration.getSystemProfileSetting(strings[7]);
		final long commandTimeout = Utils.getLongValue(profileTimeout, 300000L);
		return (commandTimeout);				
	}
	
	/**
	 * Fallback 7200000; the value goes to both the send task and the acknowledgement task.
	 */
	private long getSendThreadTimeout() {
		final String profileTimeout = this.configuration.getSystemProfileSetting(strings[9]);
		final long sendThreadTimeout = Utils.getLongValue(profileTimeout, 7200000L);
		return (sendThreadTimeout);				
	}
	
	/**
	 * Fallback 10000, far shorter than the 600000 fallback of the receiving-thread timeout below.
	 */
	private long getReceivingTimeout() {
		final String profileTimeout = this.configuration.getSystemProfileSetting(strings[8]);
		final long receivingTimeout = Utils.getLongValue(profileTimeout, 10000L);
		return (receivingTimeout);				
	}

	private long getReceivingThreadTimeout() {
		final String profileTimeout = this.configuration.getSystemProfileSetting(strings[13]);
		final long receivingThreadTimeout = Utils.getLongValue(profileTimeout, 600000L);
		return (receivingThreadTimeout);				
	}

	/**
	 * Fallback of 3 attempts; it is paired with the 1000 retry interval below for every task that
	 * stores incoming files.
	 */
	private int getIncomingStoreAttempts() {
		final String incomingStoreAttempts = this.configuration.getSystemProfileSetting(strings[15]);
		final int result = Utils.getIntValue(incomingStoreAttempts, 3);
		
		return (result);
	}
	
	private long getIncomingStoreRetryInterval() {
		final String incomingStoreRetryInterval = this.configuration.getSystemProfileSetting(strings[12]);
		final long result = Utils.getLongValue(incomingStoreRetryInterval, 1000L);
		
		return (result);
	}
	
	/**
	 * This getter and the next read different keys but share the fallback 10800000.
	 */
	private long getSendLargeFileTimeout() {
		final String profileTimeout = this.configuration.getSystemProfileSetting(strings[4]);
		final long sendLargeFileTimeout = Utils.getLongValue(profileTimeout, 10800000L);
		return (sendLargeFileTimeout);				
	}
	
	private long getReceiveLargeFileTimeout() {
		final String profileTimeout = this.configuration.getSystemProfileSetting(strings[16]);
		final long receiveLargeFileTimeout = Utils.getLongValue(profileTimeout, 10800000L);
		return (receiveLargeFileTimeout);				
	}
	
	/**
	 * Builds a Properties holding at most the one profile entry for restricted files, then lets
	 * PropertiesUtils.getPropertyList produce the array from it, passing the key and the character
	 * set in strings[11].
	 */
	protected String[] getRestrictedFiles() {
		int switchOpt = ProcessTaskBase.sharedFlag;
		String key;
		String[] result;

		Properties restrictedFiles = new Properties();
		key = strings[10];
		
		String value = this.configuration.getSystemProfileSetting(key);
		// A missing setting leaves the Properties empty instead of storing null, which
		// Properties.setProperty would reject.
		if (value != null) {
			restrictedFiles.setProperty(key, value);
		}
		String indexValue = strings[11];
		
		String baseKey = key;
		result = PropertiesUtils.getPropertyList(restrictedFiles, baseKey, indexValue);
		
		/**
		 * Restricted filenames and extensions are kept in lower case.
		 */
		int index = 0;
		while (index < result.length) {
			result[index] = result[index].toLowerCase();
			
			index++;
			if (switchOpt != 0) {
				break;
			}
		}

		
		return (result);
	}
	
	/**
	 * The fallback comes from ApplicationDefaults rather than a literal, so it follows the
	 * application-wide message filename limit.
	 */
	private int getFilenameMaxLength() {
		final String filenameMaxLengthProp = this.configuration.getSystemProfileSetting(strings[17]);
		final int defaultFilenameMaxLength = ApplicationDefaults.getMessageFilenameMaxLength();
		final int filenameMaxLength = Utils.getIntValue(filenameMaxLengthProp, defaultFilenameMaxLength);
		return (filenameMaxLength);				
	}
	
	private int getFileFullPathMaxLength() {
		final String fileFullPathMaxLengthProp = this.configuration.getSystemProfileSetting(strings[14]);
		// The default allows a directory name, a filename and one extra character between them;
		// with limits of 100 and 155 the default is 100 + 155 + 1 = 256.
		final int defaultFileFullPathMaxLength = ApplicationDefaults.getMessageFilenameMaxLength() + ApplicationDefaults.getDirectoryNameMaxLength() + 1;
		final int fileFullPathMaxLength = Utils.getIntValue(fileFullPathMaxLengthProp, defaultFileFullPathMaxLength);
		return (fileFullPathMaxLength);				
	}	
}
