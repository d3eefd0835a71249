/*
 * Deprocesses the messages waiting in each active user profile's receive-pending directory.
 * perform first calls collectPendingMessages2, which reads every pending message once, deletes
 * those matched in the removal register and moves unreadable ones to the error directory. It
 * groups the rest by application type, with a response suffix added for replies. perform then
 * walks each connected profile's message specs twice, once for the plain type and once for the
 * response type, and fills one shared MessagingData per profile. It hands each collected message
 * to processMessage. Results go to a ProcessSummary, the error log, two progress bars and the
 * profile's connection statistics.
 */
package nz.co.aldazo.hms2.client.task;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.IError;
import nz.co.aldazo.hms2.client.MessagingData;
import nz.co.aldazo.hms2.client.ProcessSummary;
import nz.co.aldazo.hms2.client.standard.StandardClient;
import nz.co.aldazo.hms2.connection.global.request.ConnectionResultDetailData;
import nz.co.aldazo.hms2.exception.ProfileException;
import nz.co.aldazo.hms2.messaging.DefaultMessageStore;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.messaging.MessageStore;
import nz.co.aldazo.hms2.security.ChecksumManager;

public class DeprocessPendingTask extends DeprocessTask {
    @Override
    public void perform() {
        // Clearing the cancel flag and state first means a cancellation or end state left from an
        // earlier run cannot stop this run early.
        setCancelled(false);
        setState(0);
        getConfiguration().getEventLog().log(LOG_DEPROCESSING_PENDING_MESSAGES);

        ProcessSummary summary = new ProcessSummary();

        // With no active profile there is nothing to collect, so the task sets state 1 and returns
        // before any task or progress line is shown.
        UserProfile[] profiles = getActiveUserProfiles();
        if (profiles.length == 0) {
            userInterface.showText(SHOWTEXT_NO_ACTIVE_USER_PROFILES);
            getConfiguration().getEventLog().log(LOG_NO_ACTIVE_USER_PROFILES);
            setState(1);

            return;
        }

        // Collection covers every active profile, connected or not, because connectivity is only
        // checked in the loop below. The total therefore also counts messages of profiles that
        // will be skipped.
        int collectingTask = userInterface.showTask(SHOWTASK_COLLECTING_PENDING_MESSAGES);
        Map collected = collectPendingMessages2(profiles);
        // The total is always present in the result, because collectPendingMessages2 stores it
        // after its profile loop, even when every profile failed.
        int totalMessageCount = ((Integer) collected.get(KEY_TOTAL_MESSAGE_COUNT)).intValue();
        userInterface.updateTask(collectingTask, true);

        if (totalMessageCount == 0) {
            userInterface.showText(SHOWTEXT_NO_PENDING_MESSAGES);
            getConfiguration().getEventLog().log(LOG_NO_PENDING_MESSAGES);
            setState(1);

            return;
        }

        // Cancellation is checked once more after the slow collection step, so a cancelled run
        // never opens the overall progress bar.
        if (isCancelled()) {
            getConfiguration().getEventLog().log(LOG_USER_CANCELLED);
            setState(3);

            return;
        }

        // The overall bar is sized to the pending messages of all profiles, and each handled
        // message advances it by one.
        int progressBar = userInterface.showProgress(SHOWPROGRESS_DEPROCESSING_PENDING_MESSAGES, totalMessageCount);

        for (int index1 = 0; index1 < profiles.length; ++index1) {
            if (isCancelled()) {
                break;
            }

            // Only profiles with a connection are deprocessed.
            if (!getConnectionManager().isConnected(profiles[index1])) {
                continue;
            }

            String profileName = profiles[index1].getName();
            // The session ID and provider name are passed to every error-log entry written for
            // this profile.
            String sessionID = getSessionID(profiles[index1]);
            String providerName = getUsername(profiles[index1]);
            Map profileInfo = (Map) collected.get(profiles[index1]);

            // A profile is skipped when it has no type map. This is the case when its profile data
            // or its directory listing failed during collection.
            if (profileInfo == null) {
                continue;
            }

            Map messageMap = (Map) profileInfo.get(KEY_TYPE_MAP);

            if (messageMap == null) {
                continue;
            }

            MessagingData messagingData = new MessagingData();
            messagingData.setMessageStore(profiles[index1].getMessageStore());
            messagingData.setMessageSpecManager(profiles[index1].getMessageSpecManager());
            MessageSpec[] messageSpecs = profiles[index1].getMessageSpecManager().getMessageSpecs();

            if (messageSpecs.length == 0) {
                continue;
            }

            userInterface.setUsername(profileName + NAMESEPARATOR + DotNetNaming.fromDotNetName(providerName) + "");

            // The per-profile heading is shown only when several profiles are active, since with
            // one profile the user-name line already identifies it.
            if (profiles.length > 1) {
                userInterface.showIndentedText(SHOWINDENTEDTEXT_PROFILE + profileName + "");
            }

            // Any profile that has a type map also got its count stored at the end of its
            // collection pass, so this cast finds a value.
            int messageCount = ((Integer) profileInfo.get(KEY_MESSAGE_COUNT)).intValue();
            int messageCountSubtotal = 0;

            // Each spec is visited twice: even indexes for its own application
            // type, odd indexes for the response variant of that type.
            for (int index2 = 0; index2 < messageSpecs.length * 2; ++index2) {
                if (isCancelled()) {
                    break;
                }

                // Example with three specs: index2 runs from 0 to 5, and index2 3 selects spec 1
                // (3 / 2) with the response file type (3 % 2 is 1).
                messagingData.setMessageSpec(messageSpecs[index2 / 2]);

                String fileType;

                if (index2 % 2 == 0) {
                    fileType = messageSpecs[index2 / 2].getApplicationType();
                } else {
                    fileType = messageSpecs[index2 / 2].getApplicationType() + RESPONSEAPPLICATIONTYPESUFFIX;
                }

                // Every break inner_most skips the rest of the current file type only, and the
                // loop goes on with the next index2.
                inner_most : {
                    URL[] messageURLs;
                    MessageStore store;
                    MessageSpecManager manager;

                    try {
                        store = profiles[index1].getMessageStore();
                        manager = profiles[index1].getMessageSpecManager();

                        // Response types take the acknowledgement directories and URL, while plain
                        // types take the deprocess ones. The choice rests on the suffix that
                        // collectPendingMessages2 appends for replies.
                        if (fileType.endsWith(RESPONSEAPPLICATIONTYPESUFFIX)) {
                            messagingData.setDeprocessDirectory(store.convertToURL(messageSpecs[index2 / 2]
                                .getAcknowledgementDirectory()));
                            messagingData.setErrorDirectory(store.convertToURL(messageSpecs[index2 / 2]
                                .getAcknowledgementErrorDirectory()));

                            // The deprocess URL is set only when the spec gives a non-blank value.
                            // Because messagingData is shared by all types of the profile, this
                            // loop does not clear a URL set by an earlier type.
                            if (messageSpecs[index2 / 2].getAcknowledgementUrl() != null
                                && messageSpecs[index2 / 2].getAcknowledgementUrl().trim().length() > 0) {
                                messagingData.setDeprocessUrl(store.convertToURL(messageSpecs[index2 / 2]
                                    .getAcknowledgementUrl()));
                            }
                        } else {
                            messagingData.setDeprocessDirectory(store.convertToURL(messageSpecs[index2 / 2]
                                .getDeprocessDirectory()));
                            messagingData.setErrorDirectory(store.convertToURL(messageSpecs[index2 / 2]
                                .getDeprocessErrorDirectory()));

                            if (messageSpecs[index2 / 2].getDeprocessUrl() != null
                                && messageSpecs[index2 / 2].getDeprocessUrl().trim().length() > 0) {
                                messagingData.setDeprocessUrl(store.convertToURL(messageSpecs[index2 / 2]
                                    .getDeprocessUrl()));
                            }
                        }

                        messagingData.setSendDirectory(store.convertToURL(manager.getSendDirectory()));
                        messagingData.setReceivePendingDirectory(store.convertToURL(manager.getReceivePendingDirectory()));
                        messagingData.setHttpSendDirectory(store.convertToURL(manager.getHttpSendDirectory()));

                        // One spec is skipped whenever the manager also holds the other one.
                        if (manager.getMessageSpecByName(SPEC_NAME_REPLACING) != null
                            && messageSpecs[index2 / 2].getName().equalsIgnoreCase(SPEC_NAME_REPLACED)
                            && !messageSpecs[index2 / 2].getName().equalsIgnoreCase(SPEC_NAME_REPLACING)) {
                            break inner_most;
                        }

                        // The keys of messageMap are built in collectPendingMessages2 from the
                        // application type plus the optional response suffix, so they match
                        // fileType here. Messages whose type matches no spec are never visited,
                        // although they count toward the overall bar.
                        List messageList = (List) messageMap.get(fileType);

                        if (messageList == null || messageList.size() == 0) {
                            break inner_most;
                        }

                        messageURLs = (URL[]) messageList.toArray(new URL[messageList.size()]);

                        if (messageURLs.length == 0) {
                            break inner_most;
                        }

                        // A new message processor is created for each file type that has messages,
                        // so types without messages never create one.
                        messagingData.setMessageProcessor(manager.createMessageProcessor(messageSpecs[index2 / 2]));
                    } catch (Exception exception) {
                        // Any failure while setting up the directories, URLs or processor skips
                        // only this file type. It is logged together with the profile and type and
                        // recorded in the summary under the setup type.
                        logToErrorLog(ERROR_LOG_PREFIX + StandardClient.version + ERRORCODE_MESSAGESPEC + SPEC_ERROR_PROFILE_LABEL + profileName + SPEC_ERROR_TYPE_LABEL + fileType + "", exception, sessionID, providerName);

                        summary.addMessage(profileName, SUMMARY_SETUP_TYPE, SUMMARY_MESSAGE_PREFIX + exception.getMessage());
                        break inner_most;
                    }

                    // Each file type gets its own indented bar, sized to the number of its
                    // collected messages.
                    int messageProgressBar = userInterface.showIndentedProgress(fileType, messageURLs.length);
                    int errorMessageCount = 0;

                    for (int index = 0; index < messageURLs.length; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        messagingData.setMessage(messageURLs[index]);
                        // The errors are reset before each message so that errors from the
                        // previous message are not reported again.
                        messagingData.setErrors(null);

                        // Only successful messages add to messageCountSubtotal, which later goes
                        // into the deprocessed count of the connection statistics.
                        if (processMessage(summary, messagingData, isWebServiced(messagingData.getMessageStore(), messagingData.getMessageSpec()))) {
                            ++messageCountSubtotal;
                            summary.addSuccess(profileName, fileType);
                        } else {
                            summary.addFailure(profileName, fileType);
                        }

                        IError[] errors = messagingData.getErrors();
                        // errorMessageCount counts messages that had at least one error, not
                        // individual errors, and it numbers that message's first summary line.
                        if (errors.length > 0) {
                            ++errorMessageCount;
                        }

                        // Example: the third failing message has errors A, B and C. The summary
                        // gets "3" + ERROR_NUMBER_SEPARATOR + A, then B, then C +
                        // SUMMARY_ERRORS_SUFFIX. With a single error only the first branch runs,
                        // so no suffix is added.
                        for (int errorIndex = 0; errorIndex < errors.length; ++errorIndex) {
                            String message = null;

                            if (errorIndex == 0) {
                                message = "" + errorMessageCount
                                    + ERROR_NUMBER_SEPARATOR + errors[errorIndex].getMessage() + (errors[errorIndex].getException() == null ? "" : EXCEPTION_SEPARATOR + errors[errorIndex].getException().getMessage());
                            } else if (errorIndex == errors.length - 1) {
                                message = errors[errorIndex].getMessage() + (errors[errorIndex].getException() == null ? "" : EXCEPTION_SEPARATOR + errors[errorIndex].getException().getMessage()) + SUMMARY_ERRORS_SUFFIX;
                            } else {
                                message = errors[errorIndex].getMessage() + (errors[errorIndex].getException() == null ? "" : EXCEPTION_SEPARATOR + errors[errorIndex].getException().getMessage());
                            }

                            summary.addMessage(profileName, fileType, message);

                            // Every error goes to the summary, but only errors that carry an
                            // exception are also written to the error log.
                            if (errors[errorIndex].getException() != null) {
                                logToErrorLog(ERROR_LOG_PREFIX + StandardClient.version + "" + errors[errorIndex].getErrorCode() + ERROR_LOG_PROFILE_PREFIX + profileName + ERROR_LOG_TYPE_SEPARATOR + fileType + ERROR_LOG_MESSAGE_SEPARATOR + errors[errorIndex].getMessage(), errors[errorIndex].getException(), sessionID, providerName);
                            }
                        }

                        // Both bars advance once per handled message, whether it succeeded or
                        // failed. A cancelled message is not counted, because the loop breaks
                        // before it.
                        userInterface.updateProgress(messageProgressBar);
                        userInterface.updateProgress(progressBar);
                    }
                }
            }

            // The profile's results are added onto the existing statistics instead of replacing
            // them. Example: stored values 5 and 2, with messageCount 4 and messageCountSubtotal
            // 3, become 9 and 5. messageCount includes messages that were never handled, such as
            // those of unmatched types.
            ConnectionResultDetailData statistics = getConnectionManager().getConnectionResultDetailData(profiles[index1]);

            if (statistics != null) {
                int totalMessagesToDeprocess = statistics.getTotalIncomingMsgsToDeprocess();
                int totalMessagesDeprocessed = statistics.getIncomingMsgDeprocessedCount();
                statistics.setTotalIncomingMsgsToDeprocess(messageCount + totalMessagesToDeprocess);
                statistics.setIncomingMsgDeprocessedCount(messageCountSubtotal + totalMessagesDeprocessed);
            }
        }

        // Cancellation from any inner loop ends here: the partial summary is logged under the
        // cancelled heading and state 3 is set.
        if (isCancelled()) {
            logProcessSummary(LOG_DEPROCESSING_CANCELLED, summary, null);
            setState(3);

            return;
        }

        logProcessSummary(LOG_DEPROCESSING_COMPLETED, summary, null);

        // State 1 is set only if the state is still 0, so a different state set during the run is
        // kept.
        if (getState() == 0) {
            setState(1);
        }
    }

    /**
     * Lists the receive-pending directory of every profile and groups the
     * pending messages by application type. The returned map holds one map per
     * profile plus the overall message count.
     */
    private Map collectPendingMessages2(UserProfile[] _profiles) {
        // The result map mixes two kinds of keys. Each UserProfile maps to its own map, which
        // holds the type map (file type to a List of URLs) and the message count. The String key
        // KEY_TOTAL_MESSAGE_COUNT maps to the Integer sum over all profiles.
        Map collected = new HashMap();
        int pendingMessageTotal = 0;

        MessageSpecManager specManager = null;
        MessageStore store = null;
        MessageProxy messageProxy = null;
        URL[] messageURLs = null;
        URL pendingMessagesDirectoryURL = null;
        URL messageErrorDirectoryURL = null;

        for (int index1 = 0; index1 < _profiles.length; ++index1) {
            int messageTotal = 0;
            Map profileInfo = new HashMap();
            // The profile's map is stored before anything can fail, so every profile passed in
            // gets an entry, even if it is empty.
            collected.put(_profiles[index1], profileInfo);

            String sessionID = getSessionID(_profiles[index1]);
            String providerName = getUsername(_profiles[index1]);

            try {
                specManager = _profiles[index1].getMessageSpecManager();
                store = _profiles[index1].getMessageStore();
            } catch (ProfileException exception) {

                if (Debug.isDebugMode(this)) {
                    Debug.debug(DEBUG_PROFILEEXCEPTION, exception);
                }

                // When the profile data cannot be read, the profile gets a count of 0 and no type
                // map, so perform skips it.
                profileInfo.put(KEY_MESSAGE_COUNT, messageTotal);

                continue;
            }

            try {
                pendingMessagesDirectoryURL = store.convertToURL(specManager.getReceivePendingDirectory());
                messageErrorDirectoryURL = store.convertToURL(specManager.getReceiveErrorDirectory());
                messageURLs = store.list(pendingMessagesDirectoryURL);
            } catch (Exception exception) {
                // When the directories cannot be resolved or listed, the profile keeps neither a
                // count nor a type map, and perform skips it because the type map is null.
                logToErrorLog(ERROR_LOG_PREFIX + StandardClient.version + ERRORCODE_DIRECTORYFETCH, exception, sessionID, providerName);

                continue;
            }

            Map messageMap = new HashMap();
            profileInfo.put(KEY_TYPE_MAP, messageMap);

            for (int index2 = 0; index2 < messageURLs.length; ++index2) {
                URL messageURL = messageURLs[index2];

                try {
                    // Messages listed in the removal register with a matching
                    // checksum are deleted instead of being collected.
                    String messagePath = null;
                    String messageChecksum = null;
                    try {
                        messagePath = FileUtils.getPath(messageURL);
                        // The checksum is computed only for paths in the removal register. If the
                        // path or the checksum cannot be computed, the checksum stays null and the
                        // message is collected as usual.
                        if (DefaultMessageStore.RemovalRegister.containsPath(messagePath)) {
                            messageChecksum = ChecksumManager.compute(messagePath);
                        }
                    } catch (Exception e) {
                        if (Debug.isDebugMode(this)) {
                            Debug.debug(DEBUG_REMOVE_FROM_REGISTER, e);
                        }
                    }
                    // The message is deleted only when both its path and its current checksum
                    // match a register entry. The entry is then dropped, and the message is left
                    // out of every count.
                    if (messagePath != null && messageChecksum != null
                            && DefaultMessageStore.RemovalRegister.contains(messagePath, messageChecksum)) {
                        store.remove(messageURL);
                        DefaultMessageStore.RemovalRegister.remove(messagePath, messageChecksum);
                        if (Debug.isDebugMode(this)) {
                            Debug.debug(DEBUG_REMOVED_PREFIX + messagePath + DEBUG_REMOVED_SUFFIX);
                        }
                        continue;
                    }

                    // Messages that cannot be read are moved to the error directory.
                    try {
                        // The stored content is deserialized into a MessageProxy, which supplies
                        // the message's application type and response reference.
                        messageProxy = (MessageProxy) FileUtils.deserialize(store.retrieve(messageURL));
                    } catch (Exception exception) {

                        try {
                            // The unreadable message is moved to the receive-error directory. If
                            // the move also fails, two entries are logged, one for the read and
                            // one for the move. In both cases the message is not counted.
                            store.move(messageURL, messageErrorDirectoryURL);
                            logToErrorLog(ERROR_LOG_PREFIX
                                    + StandardClient.version
                                    + ERRORCODE_MESSAGEDESERIALIZATION
                                    + DESERIALIZATION_ERROR_FILE_LABEL
                                    + FileUtils.getPath(messageURL) + MOVED_TO_LABEL + messageErrorDirectoryURL + MOVE_TARGET_SUFFIX, exception, sessionID, providerName);
                        } catch (Exception subexception) {
                            logToErrorLog(ERROR_LOG_PREFIX + StandardClient.version
                                    + ERRORCODE_MESSAGEDESERIALIZATION
                                    + DESERIALIZATION_ERROR_FILE_LABEL + FileUtils.getPath(messageURL), exception, sessionID, providerName);
                            logToErrorLog(ERROR_LOG_PREFIX + StandardClient.version
                                    + ERRORCODE_MESSAGEMOVE
                                    + FileUtils.getPath(messageURL) + MOVE_FAILED_TARGET_LABEL + messageErrorDirectoryURL + MOVE_TARGET_SUFFIX, subexception, sessionID, providerName);
                        }

                        continue;
                    }

                    String applicationType = messageProxy.getApplicationType();
                    String originalApplicationType = applicationType;
                    String responseTo = messageProxy.getResponseTo();

                    // A message with a non-empty responseTo is filed under its application type
                    // plus RESPONSEAPPLICATIONTYPESUFFIX, which matches the odd file types in
                    // perform. Example: type X becomes X + suffix.
                    if (responseTo != null && !responseTo.equals("")) {
                        applicationType = applicationType + RESPONSEAPPLICATIONTYPESUFFIX;
                    }

                    MessageSpec[] messageSpecs = specManager.getMessageSpecs();

                    // The search for a matching spec does not decide whether
                    // the message is collected.
                    for (int index3 = 0; index3 < messageSpecs.length; ++index3) {
                        MessageSpec messageSpec = messageSpecs[index3];

                        if (messageSpec.getApplicationType() != null && messageSpec.getApplicationType().equals(originalApplicationType)) {
                            break;
                        }
                    }

                    // Messages of a type keep the order returned by store.list, and perform
                    // handles them in that order.
                    List messageList = (List) messageMap.get(applicationType);

                    if (messageList == null) {
                        messageList = new ArrayList();
                        messageMap.put(applicationType, messageList);
                    }

                    messageList.add(messageURL);
                    // The profile count and the overall count rise together, so the total always
                    // equals the sum of the profile counts.
                    ++messageTotal;
                    ++pendingMessageTotal;
                } catch (Exception failure) {
                    // Any other failure for one message is logged with the pending directory's
                    // path, and collection goes on with the next message. A message that fails
                    // before it is added is not counted.
                    logToErrorLog(ERROR_LOG_PREFIX + StandardClient.version + ERRORCODE_MESSAGECOLLECT + COLLECT_ERROR_DIRECTORY_LABEL + FileUtils.getPath(pendingMessagesDirectoryURL), failure, sessionID, providerName);
                }
            }

            // The count is stored only after the whole listing has been handled. It includes
            // neither removed nor unreadable messages.
            profileInfo.put(KEY_MESSAGE_COUNT, new Integer(messageTotal));
        }

        collected.put(KEY_TOTAL_MESSAGE_COUNT, new Integer(pendingMessageTotal));

        return collected;
    }

    /**
     * Deprocesses the current message of the given messaging data.
     */
    private boolean processMessage(ProcessSummary _summary, MessagingData _data, boolean _webService) {
        // Delegates to deprocessMessage with a fixed true as its fourth argument, and returns its
        // success flag to perform.
        return deprocessMessage(_summary, _data, _webService, true);
    }

    // Constants

    private static final String[] strings = {
            ", profile ",
            "Could not set up the deprocessing: ",
            "Deprocessing pending messages",
            " error(s)",
            " - ",
            "types",
            "LOOKUP",
            "Deprocessing of pending messages finished",
            ", profile ",
            ": ",
            ", type ",
            "No pending messages",
            ": ",
            "LOOKUP",
            "General",
            "Deprocessing of pending messages was cancelled",
            "count",
            "No user is logged on",
            " acknowledgement",
            "HMS ",
            "The user cancelled the deprocessing",
            ", type ",
            "Deprocessing pending messages of ",
            ": ",
            "Collecting pending messages",
            "No pending messages",
            "total",
            "Deprocessing pending messages",
            ": could not read the message specs",
            "No user is logged on",
            "Removed ",
            ": could not move the message",
            ": could not collect the messages",
            ": could not read the message",
            " in ",
            "file ",
            " to ",
            " from the removal register",
            " moved to ",
            ": could not list the directory",
            "Could not read the profile",
            " could not be moved to ",
            "Removed from the removal register: " };
    /**
     * Each named constant takes one entry of strings by its index, so inserting or reordering an
     * entry shifts every later name. Some texts appear twice under separate names.
     */
    private static final String ERROR_LOG_PROFILE_PREFIX = strings[0];
    private static final String SUMMARY_MESSAGE_PREFIX = strings[1];
    private static final String LOG_DEPROCESSING_PENDING_MESSAGES = strings[2];
    private static final String SUMMARY_ERRORS_SUFFIX = strings[3];
    private static final String NAMESEPARATOR = strings[4];
    /**
     * KEY_TYPE_MAP, KEY_MESSAGE_COUNT and KEY_TOTAL_MESSAGE_COUNT are map keys shared by
     * collectPendingMessages2 and perform. The total key lives in the same map as the UserProfile
     * keys.
     */
    private static final String KEY_TYPE_MAP = strings[5];
    /**
     * The two spec names are compared without regard to case, and the first one is only looked up
     * by name through the manager.
     */
    private static final String SPEC_NAME_REPLACING = strings[6];
    private static final String LOG_DEPROCESSING_COMPLETED = strings[7];
    private static final String SPEC_ERROR_PROFILE_LABEL = strings[8];
    private static final String ERROR_NUMBER_SEPARATOR = strings[9];
    private static final String SPEC_ERROR_TYPE_LABEL = strings[10];
    private static final String SHOWTEXT_NO_PENDING_MESSAGES = strings[11];
    private static final String EXCEPTION_SEPARATOR = strings[12];
    private static final String SPEC_NAME_REPLACED = strings[13];
    private static final String SUMMARY_SETUP_TYPE = strings[14];
    private static final String LOG_DEPROCESSING_CANCELLED = strings[15];
    private static final String KEY_MESSAGE_COUNT = strings[16];
    private static final String SHOWTEXT_NO_ACTIVE_USER_PROFILES = strings[17];
    /**
     * This suffix both builds the response keys during collection and selects response file types
     * in perform, so the two steps match only because they use the same value.
     */
    private static final String RESPONSEAPPLICATIONTYPESUFFIX = strings[18];
    private static final String ERROR_LOG_PREFIX = strings[19];
    private static final String LOG_USER_CANCELLED = strings[20];
    private static final String ERROR_LOG_TYPE_SEPARATOR = strings[21];
    private static final String SHOWINDENTEDTEXT_PROFILE = strings[22];
    private static final String ERROR_LOG_MESSAGE_SEPARATOR = strings[23];
    private static final String SHOWTASK_COLLECTING_PENDING_MESSAGES = strings[24];
    private static final String LOG_NO_PENDING_MESSAGES = strings[25];
    private static final String KEY_TOTAL_MESSAGE_COUNT = strings[26];
    private static final String SHOWPROGRESS_DEPROCESSING_PENDING_MESSAGES = strings[27];
    private static final String ERRORCODE_MESSAGESPEC = strings[28];
    private static final String LOG_NO_ACTIVE_USER_PROFILES = strings[29];
    private static final String DEBUG_REMOVED_PREFIX = strings[30];
    private static final String ERRORCODE_MESSAGEMOVE = strings[31];
    private static final String ERRORCODE_MESSAGECOLLECT = strings[32];
    private static final String ERRORCODE_MESSAGEDESERIALIZATION = strings[33];
    private static final String COLLECT_ERROR_DIRECTORY_LABEL = strings[34];
    private static final String DESERIALIZATION_ERROR_FILE_LABEL = strings[35];
    private static final String MOVE_TARGET_SUFFIX = strings[36];
    private static final String DEBUG_REMOVED_SUFFIX = strings[37];
    private static final String MOVED_TO_LABEL = strings[38];
    private static final String ERRORCODE_DIRECTORYFETCH = strings[39];
    private static final String DEBUG_PROFILEEXCEPTION = strings[40];
    private static final String MOVE_FAILED_TARGET_LABEL = strings[41];
    private static final String DEBUG_REMOVE_FROM_REGISTER = strings[42];
}
