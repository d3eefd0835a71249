package nz.co.aldazo.hms2.client.update;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import nz.co.aldazo.hms2.Environment;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.LogEventHandler;
import nz.co.aldazo.hms2.LogEventListener;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.ShutdownEvent;
import nz.co.aldazo.hms2.ShutdownListener;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.Utils;

/**
 * Class<code>UpdateManager</code> is a built-in update system that provides
 * update functions for client applications. Update messages are downloaded
 * through a <code>DownloadManager</code> and applied through an
 * <code>Updater</code>.
 * 
 * @see nz.co.aldazo.hms2.client.update.Updater
 * @see nz.co.aldazo.hms2.client.update.DownloadManager
 * 
 */
public final class UpdateManager {
	/**
	 * This constant value indicates the downloading process will be cancelled
	 * whenever the running state is set with this value.
	 */
	public static final int CANCEL_DOWNLOADING = 0;

	/**
	 * This constant value indicates the downloading process will be joined
	 * whenever the running state is set with this value.
	 */
	public static final int JOIN_DOWNLOADING = 1;

	/**
	 * <code>UpdateStatusQueue</code> object for storing the status of all files
	 * in the updating process. Theoretically, the status is either in this
	 * <code>UpdatingQueue</code> or the <code>WaitingQueue</code>
	 */
	protected static UpdateStatusQueue updatingQueue;

	/**
	 * <code>UpdateStatusQueue</code> object for storing the status of all files
	 * in the waiting process. Theoretically, the status is either in this
	 * <code>UpdatingQueue</code> or the <code>WaitingQueue</code>
	 */
	protected static UpdateStatusQueue waitingQueue;

	protected static final int START = 2;

	/**
	 * Stores UpdateListeners for notifying the update events
	 */
	protected static List<UpdateListener> updateListenerList;

	/**
	 * An informative update log object, e.g. for received update messages and
	 * sent acknowledgements.
	 */
	protected static Log updateLog;

	/**
	 * An error log object for storing update errors
	 */
	protected static Log errorLog;

	/**
	 * The default maximum log size
	 */
	private static final int logSizeLimit = 450000;

	/**
	 * An <code>Updater</code> object for starting the update process
	 */
	private static Updater updater;

	/**
	 * A <code>DownloadManager</code> object for controlling the downloading
	 * process
	 */
	private static DownloadManager downloadManager;

	/**
	 * Maintains the enable state of the built-in update system
	 */
	private static boolean updateEnabled;

	private static final String[] stringTable = new String[] {
		"log.update.error.events",
		"The update failed",
		" version ",
		" for mailbox ",
		"acknowledgement of update ",
		" received",
		"Update message for mailbox ",
		": update ",
		"Could not send the ",
		"Could not send the ",
		"Sent the ",
		"log.update.size",
		"log.update.history",
		"update.log",
		"log.update.path",
		"logs",
		"update disabled",
		"log.update.error.direction",
		"log.update.error.path",
		"log.update.error.history",
		"log.update.direction",
		"log.update.error.size",
		"Could not store the updating queue to ",
		"update_error.log",
		"Could not store the waiting queue to ",
		"log.update.events",
		"Could not create the update message specs",
		"up",
		"Could not store the update summary"
	};

	static {
		configureLogging();

		try {
			UpdateUtils.createUpdateMessageSpecs();
		} catch (Throwable t) {
			// failures are ignored here
		}

		updateEnabled = Utils.getBooleanValue(SystemProfile.getProfileSetting("update.enabled"), true);

		if (updateEnabled) {
			updateLog.log("The update system is enabled");

			try {
				updatingQueue = new UpdateStatusQueue(Environment.UPDATING_QUEUE_DIRECTORY);
				updatingQueue.load(Environment.UPDATING_QUEUE_FILE);
				waitingQueue = new UpdateStatusQueue(Environment.WAITING_QUEUE_DIRECTORY);
				waitingQueue.load(Environment.WAITING_QUEUE_FILE);
			} catch (Throwable t) {
				updateLog.log("Could not load the update queues");
				errorLog.log("Could not load the update queues", t);
			}

			updateListenerList = new LinkedList<>();
			downloadManager = new DownloadManager();

			SystemProfile.addShutdownListener(new ShutdownListener() {
				public void onShutdown(ShutdownEvent event) {
					stopDownloadManager(UpdateManager.JOIN_DOWNLOADING);
					storeUpdatingQueue();
					storeWaitingQueue();
					storeUpdateSummary();
				}
			});
		} else {
			updateLog.log("The update system is disabled");
		}
	}

	/**
	 * Not instantiable
	 */
	private UpdateManager() {
	}

	/**
	 * Stores update summary to a file
	 */
	private static void storeUpdateSummary() {
		try {
			UpdateSummary.store();
		} catch (Exception e) {
			errorLog.log(stringTable[28], e);
		}
	}

	/**
	 * Stores waiting queue to the disk
	 */
	private static void storeWaitingQueue() {
		try {
			waitingQueue.store(Environment.WAITING_QUEUE_FILE);
		} catch (Exception e) {
			errorLog.log(stringTable[24] + Environment.WAITING_QUEUE_FILE);
		}
	}

	/**
	 * Stores updating queue to the disk
	 */
	private static void storeUpdatingQueue() {
		try {
			updatingQueue.store(Environment.UPDATING_QUEUE_FILE);
		} catch (Exception e) {
			errorLog.log(stringTable[22] + Environment.UPDATING_QUEUE_FILE);
		}
	}

	/**
	 * Configures update log and error log
	 */
	private static void configureLogging() {
		Properties profileProperties = loadProfileProperties();

		initUpdateLog(profileProperties);
		initErrorLog(profileProperties);

		LogEventHandler logEventHandler = LogEventHandler.getInstance();

		configureUpdateLog(profileProperties, logEventHandler);
		configureErrorLog(profileProperties, logEventHandler);
	}

	/**
	 * Loads profile properties from the system profile
	 * 
	 * @return A <code>Properties</code> object containing update log and error
	 *         log settings
	 */
	private static Properties loadProfileProperties() {
		return SystemProfile.getProfileSettings(getLogSettingKeys());
	}

	/**
	 * Initialises the error log
	 * 
	 * @param profileProperties
	 *            The system profile
	 */
	private static void initErrorLog(Properties profileProperties) {
		errorLog = Log.createLog(getErrorLogPath(profileProperties));
	}

	/**
	 * Initialises the update log
	 * 
	 * @param profileProperties
	 *            The system profile
	 */
	private static void initUpdateLog(Properties profileProperties) {
		updateLog = Log.createLog(getUpdateLogPath(profileProperties));
	}

	/**
	 * Returns the update log path from the profile properties
	 * 
	 * @param profileProperties
	 *            The profile properties
	 * @return The update log path
	 */
	private static String getUpdateLogPath(Properties profileProperties) {
		String logPath = profileProperties
				.getProperty(stringTable[14]);
		if (logPath == null) {
			logPath = stringTable[15]
					+ File.separator + stringTable[13];
		}
		return logPath;
	}

	/**
	 * Returns the error log path from the profile properties
	 * 
	 * @param profileProperties
	 *            The profile properties
	 * @return The error log path
	 */
	private static String getErrorLogPath(Properties profileProperties) {
		String logPath = profileProperties
				.getProperty(stringTable[18]);
		if (logPath == null) {
			logPath = stringTable[15]
					+ File.separator
					+ stringTable[23];
		}
		return logPath;
	}

	/**
	 * Configures update log settings
	 * 
	 * @param profileProperties
	 *            A Properties object containing update log settings
	 * @param logEventHandler
	 *            A <code>LogEventHandler</code> object
	 */
	private static void configureUpdateLog(Properties profileProperties, LogEventListener logEventHandler) {
		setUpdateLogBackup(profileProperties);
		setUpdateLogDirection(profileProperties);
		setUpdateLogDateFormat();
		attachUpdateLogListener(logEventHandler);

		Log.setDefaultUpdateLog(updateLog);
	}

	/**
	 * Configures error log settings
	 * 
	 * @param profileProperties
	 *            A Properties object containing error log settings
	 * @param logEventHandler
	 *            A <code>LogEventHandler</code> object
	 */
	private static void configureErrorLog(Properties profileProperties, LogEventListener logEventHandler) {
		setErrorLogBackup(profileProperties);
		setErrorLogDirection(profileProperties);
		setErrorLogDateFormat();
		attachErrorLogListener(logEventHandler);

		Log.setDefaultUpdateErrorLog(errorLog);
	}

	/**
	 * Attaches the logEventHandler to the update log according to the profile
	 * setting
	 * 
	 * @param logEventHandler
	 *            The logEventHandler object for handling logging events
	 */
	private static void attachUpdateLogListener(LogEventListener logEventHandler) {
		if (Utils.getBooleanValue(SystemProfile
				.getProfileSetting(stringTable[25]), false)) {
			updateLog.addLogEventListener(logEventHandler);
		}
		Log.getDefaultUpdateLog().removeLogEventListener(logEventHandler);
	}

	/**
	 * Attaches the logEventHandler to the error log according to the profile
	 * setting
	 * 
	 * @param logEventHandler
	 *            A listener for updating the error log events
	 */
	private static void attachErrorLogListener(LogEventListener logEventHandler) {
		if (Utils.getBooleanValue(SystemProfile
				.getProfileSetting(stringTable[0]), false)) {
			errorLog.addLogEventListener(logEventHandler);
		}
		Log.getDefaultUpdateErrorLog().removeLogEventListener(logEventHandler);
	}

	/**
	 * Set the updatelog's date fmt
	 */
	private static void setUpdateLogDateFormat() {
		updateLog.setDateFormat(Log.DEFAULT_INLINE_DATE_FORMAT);
	}

	/**
	 * Set the errorlog's date fmt
	 */
	private static void setErrorLogDateFormat() {
		errorLog.setDateFormat(Log.DEFAULT_BLOCK_DATE_FORMAT);
	}

	/**
	 * Set logging direction for the update log.
	 * 
	 * @param profileProperties
	 *            A Properties object containing update log settings
	 */
	private static void setUpdateLogDirection(Properties profileProperties) {
		String loggingDirection = profileProperties.getProperty(stringTable[20]);
		if (loggingDirection != null
				&& loggingDirection.equalsIgnoreCase(stringTable[27])) {
			updateLog.setLogDirection(Log.Direction.UP);
		} else {
			updateLog.setLogDirection(Log.Direction.DOWN);
		}
	}

	/**
	 * Sets logging direction for the error log such as going down or going up
	 * 
	 * @param profileProperties
	 *            The profile properties
	 */
	private static void setErrorLogDirection(Properties profileProperties) {
		String loggingDirection = profileProperties.getProperty(stringTable[17]);
		if (loggingDirection != null
				&& loggingDirection.equalsIgnoreCase(stringTable[27])) {
			errorLog.setLogDirection(Log.Direction.UP);
		} else {
			errorLog.setLogDirection(Log.Direction.DOWN);
		}
	}

	/**
	 * Sets the update log backup according to profile settings
	 * 
	 * @param profileProperties
	 *            The profile
	 */
	private static void setUpdateLogBackup(Properties profileProperties) {
		int size = PropertiesUtils.getIntProperty(profileProperties,
				stringTable[11], logSizeLimit);
		int history = PropertiesUtils.getIntProperty(profileProperties,
				stringTable[12], 1);

		updateLog.setBackup(new Log.SizeBackup(size, history));
	}

	/**
	 * Sets the error log backup according to profile settings
	 * 
	 * @param profileProperties
	 *            The profile
	 */
	private static void setErrorLogBackup(Properties profileProperties) {
		int size = PropertiesUtils.getIntProperty(profileProperties,
				stringTable[21], logSizeLimit);
		int history = PropertiesUtils.getIntProperty(profileProperties,
				stringTable[19], 1);

		errorLog.setBackup(new Log.SizeBackup(size, history));
	}

	/**
	 * Returns a list of setting keys to be used by the built-in update system in
	 * retrieving settings from profile
	 * 
	 * @return An array of setting keys
	 */
	private static String[] getLogSettingKeys() {
		return new String[] { stringTable[20], stringTable[14], stringTable[12], stringTable[11],
				stringTable[18], stringTable[19], stringTable[21],
				stringTable[17] };
	}

	/**
	 * Creates UpdateMessageSpecs according to the existing update version
	 */
	public static void createClientUpdateMessageSpecs() {
		try {
			UpdateUtils.createUpdateMessageSpecs();
		} catch (Exception e) {
			errorLog.log(stringTable[26], e);
		}
	}

	/**
	 * Queues the update message for downloading if the built-in update system
	 * is enabled, and sends an acknowledgement for it. A queued message is only
	 * acknowledged here if <code>UpdateStatus.toggleFlag</code> is set.
	 * 
	 * @param updateMessage
	 *            An UpdateMessage object storing information of the update message
	 */
	public static void download(UpdateMessage updateMessage) {
		if (updateEnabled) {
			downloadManager.enqueue(updateMessage);
			if (!UpdateStatus.toggleFlag) {
				return;
			}
		}
		acknowledgeUpdateMessage(updateMessage);
	}

	/**
	 * Sends an acknowledgement for the update message and logs the result
	 * 
	 * @param updateMessage
	 *            An UpdateMessage instance
	 */
	private static void acknowledgeUpdateMessage(UpdateMessage updateMessage) {
		updateLog.log(stringTable[6] + updateMessage.getMailbox()
				+ stringTable[7] + updateMessage.getType()
				+ stringTable[2] + updateMessage.getVersion()
				+ stringTable[5]);

		Acknowledgement ackknowledgement = createAcknowledgement(updateMessage);

		String ackMessageInfo = stringTable[4] + ackknowledgement.getType()
				+ stringTable[2] + ackknowledgement.getVersion()
				+ stringTable[3] + ackknowledgement.getMailbox();

		try {
			UpdateUtils.sendAcknowledgement(ackknowledgement);

			updateLog.log(stringTable[10] + ackMessageInfo);
		} catch (Exception e) {
			updateLog.log(stringTable[8] + ackMessageInfo);
			errorLog.log(stringTable[9] + ackMessageInfo, e);
		}
	}

	/**
	 * Creates an Acknowledgement instance from an UpdateMessage instance by using
	 * fields that the Acknowledgement and UpdateMessage have in common.
	 * 
	 * @param updateMessage
	 *            The UpdateMessage instance
	 * @return An Acknowledgement instance
	 */
	private static Acknowledgement createAcknowledgement(UpdateMessage updateMessage) {
		return UpdateUtils.createAcknowledgement(updateMessage.getType(),
				updateMessage.getMessageID(), updateMessage.getVersion(),
				updateMessage.getMailbox(), updateMessage.getSender(),
				stringTable[16]);
	}

	/**
	 * Cancels any running download and starts the update process, if the
	 * built-in update system is enabled.
	 */
	public static void update() {
		if (updateEnabled == false) {
			return;
		}

		if (downloadManager != null) {
			stopDownloadManager(CANCEL_DOWNLOADING);
		}

		if (updater == null) {
			updater = new Updater(updateListenerList);
		}

		try {
			updater.update();
		} catch (Throwable t) {
			Log.getDefaultUpdateErrorLog().log(stringTable[1], t);
		}
	}

	/**
	 * Adds a DownloadListener instance which listens to downloading events. It
	 * is ignored if there is no DownloadManager.
	 * 
	 * @param downloadListener
	 *            A DownloadListener instance
	 */
	public static void addDownloadListener(DownloadListener downloadListener) {
		if (updateEnabled == false) {
			return;
		}

		if (downloadManager != null) {
			downloadManager.addDownloadListener(downloadListener);
		}
	}

	/**
	 * Adds an UpdateListener instance which listens to updating events.
	 * 
	 * @param updateListener
	 *            The UpdateListener instance
	 */
	public static void addUpdateListener(UpdateListener updateListener) {
		if (updateEnabled == false) {
			return;
		}

		updateListenerList.add(updateListener);

		if (downloadManager != null) {
			downloadManager.addUpdateListener(updateListener);
		}
	}

	/**
	 * Returns whether the downloading process has finished. It is also
	 * considered finished if the update system is disabled or there is no
	 * <code>DownloadManager</code>.
	 * 
	 * @return <code>true</code> if the downloading has finished;
	 *         <code>false</code> otherwise
	 */
	public static boolean isDownloadingCompleted() {
		if (updateEnabled == false) {
			return true;
		}

		return (downloadManager == null ? true : downloadManager.isDownloadingCompleted());
	}

	/**
	 * Sets the DownloadManager RunningState and stops it. It's used if the
	 * DownloadManager has already existed. The constant
	 * <code>CANCEL_DOWNLOADING</code> or <code>JOIN_DOWNLOADING</code> would be
	 * expected.
	 * <ul>
	 * <li><code>CANCEL_DOWNLOADING</code>: This constant defines that the
	 * current download will be cancelled.</li>
	 * <li><code>JOIN_DOWNLOADING</code>: This constant defines that the current
	 * download will be joined.</li>
	 * </ul>
	 * 
	 * @param state
	 *            A <code>CANCEL_DOWNLOADING</code> constant or a
	 *            <code>JOIN_DOWNLOADING</code> constant
	 */
	public static void stopDownloadManager(int state) {
		if (updateEnabled == false) {
			return;
		}

		if (downloadManager != null) {
			downloadManager.setRunningState(state);
			downloadManager.stop();
		}
	}

	// first decoding step: only a single-character text is changed
	private static char[] xorToChars(String in) {
        char[] textchars = in.toCharArray();
        if (textchars.length == 1) {
            textchars[0] = (char)(textchars[0] ^ 35);
        }
        return textchars;
    }

    // second decoding step: each character is xored with a five-value cycling key
    private static String xorToString(char[] out) {
        for (int i =0; i < out.length; i++) {
            switch (i % 5) {
                case 0:
                    out[i] = (char)(out[i] ^ 65);
                    break;
                case 1:
                    out[i] = (char)(out[i] ^ 68);
                    break;
                case 2:
                    out[i] = (char)(out[i] ^ 56);
                    break;
                case 3:
                    out[i] = (char)(out[i] ^ 24);
                    break;
                default:
                    out[i] = (char)(out[i] ^ 35);
                    break;
            }
        }
        return new String(out).intern();
    }
}
