/*
 * Base class for tasks in the messaging client: it links tasks into an acyclic chain along which
 * cancellation, state and wake-up calls are passed, and it holds the configuration, connection
 * manager, UI and cached active user profiles. Its helpers carry a message through storage:
 * storeMessage writes deprocessed content either to a new file or to an interconnect web-service
 * store that populateWSMessageStore prepares, and moveToPending saves a failed incoming message to
 * the pending directory. removeMessageFile and archiveMessage tidy up afterwards, recording
 * failures on the MessagingData instead of throwing them. logProcessSummary turns a ProcessSummary
 * into an event-log table and UI warnings. Message texts and profile setting keys come from a
 * static string table built when the class loads.
 */
package nz.co.aldazo.hms2.client.task;

import com.sun.xml.ws.wsdl.parser.InaccessibleWSDLException;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.ws.WebServiceException;

import net.zalnoren.common.security.SimpleHashUtils;
import net.zalnoren.hms.endpoint.ws.IHMSEndpointMessageConverter;
import net.zalnoren.hms.endpoint.ws.IHMSEndpointMessageHandler;
import net.zalnoren.hms.endpoint.ws.IHMSEndpointWSService;
import net.zalnoren.hms.endpoint.ws.InterconnectMessageStore;
import net.zalnoren.hms.endpoint.ws.WSClassFactory;
import net.zalnoren.hms.endpoint.ws.WSError;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.client.MessagingData;
import nz.co.aldazo.hms2.client.ProcessSummary;
import nz.co.aldazo.hms2.client.standard.IConnectionManager;
import nz.co.aldazo.hms2.client.standard.StandardClientUI;
import nz.co.aldazo.hms2.config.IConfiguration;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.ConfigSettingMessageStoreException;
import nz.co.aldazo.hms2.exception.ConfigurationException;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.ConstructionException;
import nz.co.aldazo.hms2.exception.ExceedMaxLengthRestrictedFileException;
import nz.co.aldazo.hms2.exception.InterconnectMessageStoreException;
import nz.co.aldazo.hms2.exception.InterconnectMessageStoreWriteException;
import nz.co.aldazo.hms2.exception.MessageStoreException;
import nz.co.aldazo.hms2.exception.MessageStoreWriteException;
import nz.co.aldazo.hms2.httpclient.HttpException;
import nz.co.aldazo.hms2.messaging.AcknowledgementProxy;
import nz.co.aldazo.hms2.messaging.DefaultMessageStore;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.messaging.MessageStore;
import nz.co.aldazo.hms2.processor.MessageProcessor;
import nz.co.aldazo.hms2.security.ChecksumManager;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Subclasses supply perform(). The configuration, connection manager, UI and length limits arrive
 * through setters, and the helpers below use them without null checks, so they must be set before
 * those helpers run.
 */
public abstract class AbstractTask implements Task {

    static final int MAX_ATTEMPTS = 3;
    // 1 second
    static final long RETRY_INTERVAL_MILLIS = 1000;
    boolean criticalErrorOccurred;
    /**
     * Static, so every task instance shares it. storeMessage waits on it between retries, so a
     * notify on this object from any task cuts that wait short.
     */
    static final Object lock = new Object();
    /**
     * Read from the profile setting outgoing.nack.enabled when the task is built, defaulting to
     * true; when it is false, createAndStoreNegativeOutgoingAcknowledgement returns at once.
     */
    protected boolean outgoingNackEnabled = Utils.getBooleanValue(SystemProfile.getProfileSetting(stringTable[57]), true);
    /**
     * Read from the profile setting store.rejected.message at construction, defaulting to true.
     */
    protected boolean storeRejectedMessage = Utils.getBooleanValue(SystemProfile.getProfileSetting(stringTable[59]), true);
    protected StandardClientUI userInterface;
    /**
     * Read from the setting incoming.pending.clearpayload, default true. It decides whether
     * moveToPending stores the current proxy with clear content or a copy rebuilt from the
     * original serialized bytes.
     */
    protected boolean storeIncomingPendingMessageAsClearPayload = Utils
            .getBooleanValue(SystemProfile.getProfileSetting(stringTable[56]), true);

    /**
     * Number of tries storeMessage makes. It starts at 0, and with 0 the loop never runs, so
     * nothing is stored and null is returned.
     */
    int incomingStoreAttempts;
    /**
     * Pause between store tries, handed to Object.wait; a value of 0 there means waiting until
     * notified rather than not waiting.
     */
    long incomingStoreRetryInterval;

    /**
     * Limit used by shortenAckFilename. It must be set before that runs: with the initial 0, any
     * non-empty acknowledgement name is cut to an empty string.
     */
    protected int filenameMaxLength;
    /**
     * Limit on the absolute path of a file written by storeMessage; with the initial 0 every path
     * exceeds it and the store throws.
     */
    private int fileFullPathMaxLength;
    /**
     * Built from the bytes of table entry 58. The instance initializer can read the table because
     * the static block fills it when the class loads, before any instance exists.
     */
    SimpleHashUtils hashUtils = new SimpleHashUtils(stringTable[58].getBytes());
    /**
     * Holds -1 until set; describeState prints anything outside 0 to 3 as Unknown.
     */
    private int state = -1;
    private boolean cancelled;
    /**
     * Downstream tasks. addLink keeps the graph free of cycles, which keeps the recursive
     * propagation in setCancelled, setState and doNotify finite.
     */
    private final List links = new ArrayList();
    private IConfiguration configuration;
    private IConnectionManager connectionManager;
    /**
     * Cached by getActiveUserProfiles on first use. setActiveUserProfiles replaces the cache, and
     * setting it to null makes the next read go back to the configuration.
     */
    private UserProfile[] activeUserProfiles;
    private WSClassFactory wsClassFactory;
    /**
     * Incremented only in populateWSMessageStore, and only when ProcessTaskBase.sharedFlag is
     * nonzero.
     */
    public static int wsConverterCount = 0;

    @Override
    public void setUI(StandardClientUI userInterface) {
        this.userInterface = userInterface;
    }

    @Override
    public boolean isCriticalErrorOccurred() {
        return criticalErrorOccurred;
    }

    @Override
    public void addLink(Task task) {
        // The link is added only when this task cannot already be reached from task, so no cycle
        // forms. Example: after A.addLink(B), the call B.addLink(A) asks whether B is reachable
        // from A; A's links hold B, so the link is refused. Self-links are refused the same way. A
        // task already in the list can still be added again, because the check looks for this
        // task, not for task.
        if (!isReachable(task)) {
            links.add(task);
        }
    }

    /**
     * Returns the live list itself, not a copy, so callers see later additions.
     */
    @Override
    public List getLinks() {
        return links;
    }

    public int getFilenameMaxLength() {
        return filenameMaxLength;
    }

    public void setFilenameMaxLength(final int filenameMaxLength) {
        this.filenameMaxLength = filenameMaxLength;
    }

    public void setFileFullPathMaxLength(final int fileFullPathMaxLength) {
        this.fileFullPathMaxLength = fileFullPathMaxLength;
    }

    public int getFileFullPathMaxLength() {
        return fileFullPathMaxLength;
    }

    public void setIncomingStoreAttemps(final int attempts) {
        this.incomingStoreAttempts = attempts;
    }

    public int getIncomingStoreAttempts() {
        return incomingStoreAttempts;
    }

    public void setIncomingStoreRetryInterval(final long interval) {
        this.incomingStoreRetryInterval = interval;
    }

    public long getIncomingStoreRetryInterval() {
        return incomingStoreRetryInterval;
    }

    /**
     * Depth-first search that is true when task is this one, or when this task can be reached
     * through task's links, recursively. A null or empty link list ends that branch. While
     * ProcessTaskBase.sharedFlag is nonzero, only the first link of each task is followed.
     */
    private boolean isReachable(Task task) {
        if (task != this) {
            if ((task.getLinks() != null) && !task.getLinks().isEmpty()) {
                Iterator iterator = task.getLinks().iterator();
                int sh = ProcessTaskBase.sharedFlag;

                while (iterator.hasNext()) {
                    Task connected = (Task) iterator.next();

                    if (isReachable(connected)) {
                        return true;
                    }

                    if (sh != 0) {
                        break;
                    }
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public abstract void perform();

    @Override
    public void cancel() {
        // The flag is set first, then state 3; both calls pass the value on to every linked task
        // and, through them, to their links.
        setCancelled(true);
        setState(3);
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;

        // Each linked task's setCancelled passes the flag to its own links, so the whole
        // downstream chain is marked. With ProcessTaskBase.sharedFlag nonzero the loop stops after
        // the first link.
        Iterator iterator = links.iterator();
        int sh = ProcessTaskBase.sharedFlag;

        while (iterator.hasNext()) {
            Task task = (Task) iterator.next();

            task.setCancelled(cancelled);

            if (sh != 0) {
                break;
            }
        }
    }

    protected boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setState(int state) {
        this.state = state;

        // Propagates the same way as setCancelled, so cancel() leaves the whole downstream chain
        // in state 3.
        Iterator iterator = links.iterator();
        int sh = ProcessTaskBase.sharedFlag;

        while (iterator.hasNext()) {
            Task task = (Task) iterator.next();

            task.setState(state);

            if (sh != 0) {
                break;
            }
        }
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void doNotify() {
        int sh = ProcessTaskBase.sharedFlag;

        // notify must be called while holding the monitor, otherwise it throws
        // IllegalMonitorStateException; this wakes one thread waiting on this task.
        synchronized (this) {
            notify();
        }

        Iterator iterator = links.iterator();

        while (iterator.hasNext()) {
            Task task = (Task) iterator.next();

            // Each link's doNotify runs under that link's monitor, so the wake-up travels down the
            // whole chain.
            synchronized (task) {
                task.doNotify();
            }

            if (sh != 0) {
                break;
            }
        }
    }

    @Override
    public void doNotifyAll() {
        int sh = ProcessTaskBase.sharedFlag;

        synchronized (this) {
            notifyAll();
        }

        Iterator iterator = links.iterator();

        while (iterator.hasNext()) {
            Task task = (Task) iterator.next();

            synchronized (task) {
                // Unlike doNotify, this calls notifyAll on each direct link's monitor only, and
                // does not go further down the chain.
                task.notifyAll();
            }

            if (sh != 0) {
                break;
            }
        }
    }

    @Override
    public String toString() {
        // For a task in state 0 this gives the class name followed by [state=running,
        // cancelled=false; a task that was never given a state shows Unknown.
        return getClass().getName() + stringTable[18] + describeState(state) + stringTable[17]
                + cancelled + "";
    }

    /**
     * Builds one event-log entry. It starts with the summary's own table. For each profile
     * returned by configuration.getUserProfiles() it adds a block per result type that has
     * messages, and it ends with any large filenames. Each type with failures also raises a UI
     * warning.
     */
    protected void logProcessSummary(String title, ProcessSummary summary, List largeFilenames) {
        UserProfile[] userProfiles = configuration.getUserProfiles();
        String type = null;
        String profileName = null;
        String resultTable = summary.getResultTable() + stringTable[6];
        boolean profileWithWarningFound = false;
        int i = 0;
        // Shared across all profiles. Only the very first block in the whole table starts with a
        // tab; every later block starts on a new line followed by a tab.
        boolean profileWithNoWarningFound = true;
        int sh = ProcessTaskBase.sharedFlag;

        while (i < userProfiles.length) {
            UserProfile userProfile = userProfiles[i];

            profileName = userProfile.getName();

            MessageSpec[] messageSpecs = userProfile.getMessageSpecManager().getMessageSpecs();
            // Three type slots per message spec, plus General and Setup. Example with two specs A
            // and B: count is 8. Values 0 to 5 of j give A, A response, A acknowledgement, B, B
            // response and B acknowledgement; j 6 gives General and j 7 gives Setup. The last two
            // are tested first, so j/3 is never used past the array.
            int count = 2 + 3 * messageSpecs.length;
            int j = 0;

            while (j < count) {
                type = null;

                if (j == count - 1) {
                    type = stringTable[1];
                } else if (j == count - 2) {
                    type = stringTable[5];
                } else if ((j % 3) == 0) {
                    type = messageSpecs[j / 3].getApplicationType();
                } else if ((j % 3) == 1) {
                    type = messageSpecs[j / 3].getApplicationType() + stringTable[4];
                } else {
                    type = messageSpecs[j / 3].getApplicationType() + stringTable[10];
                }

                // The names follow the same pattern as getType: the application type, optionally
                // followed by a response or acknowledgement suffix.
                ProcessSummary.Results results = summary.getResults(profileName, type);

                // With ProcessTaskBase.sharedFlag at zero, types with no results are skipped.
                if (results != null || sh != 0) {
                    String[] messages = results.getMessages();
                    int failureCount = results.getFailureCount();

                    // A heading of the form type for profile is written only when there are
                    // messages. Each message follows on its own line, indented by two tabs.
                    if (messages.length > 0) {
                        if (profileWithNoWarningFound) {
                            resultTable = resultTable + "\t" + type + stringTable[2] + profileName + "";
                            profileWithNoWarningFound = false;

                            if (sh != 0) {
                                resultTable = resultTable + stringTable[11] + type + stringTable[2]
                                        + profileName + "";
                            }
                        } else {
                            resultTable = resultTable + stringTable[11] + type + stringTable[2]
                                    + profileName + "";
                        }

                        String[] asdf = messages;
                        int len = asdf.length;
                        int k = 0;

                        while (k < len) {
                            String message = asdf[k];

                            resultTable = resultTable + stringTable[8] + message;
                            k++;

                            if (sh != 0) {
                                break;
                            }
                        }
                    }

                    // Example warning: 2 A response message(s) failed for profile P.
                    if (failureCount != 0 || sh != 0) {
                        profileWithWarningFound = true;
                        userInterface.showWarning(failureCount + " " + type + stringTable[3] + profileName
                                + stringTable[7]);
                    }
                }

                j++;

                if (sh != 0) {
                    break;
                }
            }

            // The profile's unknown-type results are appended next. The helper returns the updated
            // table and both flags in an Object array, which are unpacked here in that order.
            Object[] returnedValues = logUnknownResults(profileName, summary,
                    profileWithWarningFound, resultTable, profileWithNoWarningFound);

            resultTable = (String) returnedValues[0];
            profileWithWarningFound = ((Boolean) returnedValues[1]).booleanValue();
            profileWithNoWarningFound = ((Boolean) returnedValues[2]).booleanValue();
            i++;

            if (sh != 0) {
                break;
            }
        }

        // One closing warning pointing to the event log, however many types or profiles failed.
        if (profileWithWarningFound) {
            userInterface.showWarning(stringTable[9]);
        }

        if (largeFilenames != null) {
            Iterator iterator = largeFilenames.iterator();

            while (iterator.hasNext()) {
                String largeFile = (String) iterator.next();

                resultTable = resultTable + stringTable[11] + largeFile;

                if (sh != 0) {
                    break;
                }
            }
        }

        // The logged text is the title, a colon, the accumulated table including the large
        // filenames, then a newline.
        getConfiguration().getEventLog().log(title + stringTable[0] + resultTable + stringTable[6]);
    }

    /**
     * Applies the same formatting and warning rules as the typed loop in logProcessSummary, but to
     * the profile's unknown results. The i-th result is paired with summary.getUnknownType(i).
     */
    private Object[] logUnknownResults(String profileName, ProcessSummary summary,
        boolean profileWithWarningFound, String warnings, boolean profileWithNoWarningFound) {
        List unknownResults = summary.getUnknownResults(profileName);
        String unknownType;
        int sh = ProcessTaskBase.sharedFlag;

        for (int i = 0; i < unknownResults.size(); i++) {
            ProcessSummary.Results results = (ProcessSummary.Results) unknownResults.get(i);

            if (results != null || sh != 0) {
                String[] messages = results.getMessages();
                int failureCount = results.getFailureCount();

                // Get unknown type from Process summary
                unknownType = summary.getUnknownType(i);

                // A null or empty type name prints as Unknown.
                if ((unknownType == null) || unknownType.equals("")) {
                    unknownType = stringTable[12];
                }

                if (messages.length > 0) {
                    if (profileWithNoWarningFound) {
                        warnings = warnings + "\t" + unknownType + stringTable[2]
                                + profileName + "";
                        profileWithNoWarningFound = false;

                        if (sh != 0) {
                            warnings = warnings + stringTable[11] + unknownType + stringTable[2]
                            + profileName + "";
                        }
                    } else {
                        warnings = warnings + stringTable[11] + unknownType + stringTable[2]
                                + profileName + "";
                    }

                    String[] asdf = messages;
                    int len = asdf.length;
                    int k = 0;

                    while (k < len) {
                        String message = asdf[k];

                        warnings = warnings + stringTable[8] + message;
                        k++;

                        if (sh != 0) {
                            break;
                        }
                    }
                }

                if (failureCount != 0 || sh != 0) {
                    profileWithWarningFound = true;
                    userInterface.showWarning(failureCount + " " + unknownType + stringTable[3]
                            + profileName + stringTable[7]);
                }
            }

            if (sh != 0) {
                break;
            }
        }

        // The text and both flags travel back packed in this order: table, warning found, no
        // heading written yet.
        Object[] returnValues = { warnings, new Boolean(profileWithWarningFound),
                new Boolean(profileWithNoWarningFound) };

        return returnValues;
    }

    /**
     * Maps state codes to words for toString: 0 running, 1 succeeded, 2 failed, 3 cancelled, and
     * anything else, including the initial -1, Unknown.
     */
    private String describeState(int state) {
        if (state == 0) {
            return stringTable[45];
        } else if (state == 1) {
            return stringTable[43];
        } else if (state == 2) {
            return stringTable[44];
        } else if (state == 3) {
            return stringTable[42];
        } else {
            return stringTable[12];
        }
    }

    @Override
    public UserProfile[] getActiveUserProfiles() {
        // The configuration is asked once and the result cached, so setConfiguration must come
        // first; while the cache is set, a later change in the configuration is not seen.
        if (activeUserProfiles == null) {
            activeUserProfiles = configuration.getActiveUserProfiles();
        }

        return activeUserProfiles;
    }

    @Override
    public void setActiveUserProfiles(UserProfile[] profiles) {
        this.activeUserProfiles = profiles;
    }

    public IConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public void setConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    public IConnectionManager getConnectionManager() {
        return connectionManager;
    }

    @Override
    public void setConnectionManager(IConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    protected void logEventStatus(long timeStart, String from, String to, String toolCall) {
        // Elapsed time is measured here, when logging, not when the call ended. Example: timeStart
        // 1000 and a current time of 1250, with from A, to B and toolCall send, log A -> B: send
        // took 250 ms.
        long timeNow = System.currentTimeMillis();
        MessageFormat messageFormat = new MessageFormat(stringTable[16]);

        getConfiguration().getEventLog().log(messageFormat.format(
            new Object[] { from, to, toolCall, String.valueOf(timeNow - timeStart) }));
    }

    /**
     * Builds a negative acknowledgement for the message in messagingData, deprocesses it, stores
     * it like an outgoing message and archives it. It returns silently when nacks are disabled,
     * when either argument is null, or when the processor returns no acknowledgement. Store
     * failures propagate to the caller.
     */
    protected void createAndStoreNegativeOutgoingAcknowledgement(
        MessagingData messagingData, Exception exception) throws Exception {
        if(!outgoingNackEnabled){
            return;
        }

        if ((messagingData == null) || (exception == null)) {
            return;
        }

        MessageProxy origMessageProxy = messagingData.getMessageProxy();
        MessageProcessor messageProcessor = messagingData.getMessageProcessor();
        AcknowledgementProxy proxy =
            messageProcessor.createRawOutgoingNegativeAcknowledgement(origMessageProxy, exception);

        if (proxy != null) {
            MessageStore messageStore = messagingData.getMessageStore();
            MessageSpec messageSpec = messagingData.getMessageSpec();
            final boolean webServiced = isWebServiced(messageStore, messageSpec);

            try {
                //It's possible that Acknowledgement URL is empty
                if (StringUtils.isNotBlank(messageSpec.getAcknowledgementUrl())) {
                    // Set only when the spec has an acknowledgement URL; otherwise the deprocess
                    // URL already in messagingData stays, and storeMessage uses it on the
                    // web-service path.
                    messagingData.setDeprocessUrl(
                        messageStore.convertToURL(messageSpec.getAcknowledgementUrl()));
                }

                messagingData.setReceivePendingDirectory(messageStore.convertToURL(
                    messagingData.getMessageSpecManager().getReceivePendingDirectory()));
                // Type 2 is set here. getType adds the acknowledgement suffix only for type 1, so
                // this acknowledgement is named by its responseTo value instead.
                proxy.setAcknowledgementType(2);

                // Deprocess the ack
                messageProcessor.process(proxy, 0);
                proxy.setDeprocessedLevel(3);

                // deprocessed filename must fit the configured maximum length
                shortenAckFilename(proxy);

                // set outgoing negative ack as the message to store
                messagingData.setMessageProxy(proxy);

                // Store Outgoing Negative Ack
                final URL url = storeMessage(messagingData, proxy.getFilename(), webServiced);

                // Recorded with an empty error code as either Negative acknowledgement created,
                // sent to the web service, or Negative acknowledgement created, stored in,
                // followed by the URL returned by storeMessage.
                messagingData.addError("",
                    stringTable[41] + (webServiced ? stringTable[40] :
                        stringTable[39] + url), null);
                // Archived under the shortened filename while messagingData still holds the nack,
                // so the archive copy is the nack's content.
                archiveMessage(messagingData, webServiced, proxy.getFilename(), url);
            } finally {
                // Restores the original proxy even when storing fails, so callers continue with
                // the message they passed in.
                messagingData.setMessageProxy(origMessageProxy);
            }
        }
    }

    /**
     * True only when the spec enables interconnect web services and the store is an
     * InterconnectMessageStore; populateWSMessageStore casts on that basis.
     */
    protected boolean isWebServiced(MessageStore messageStore, MessageSpec messageSpec) {
        boolean isWebServiced = false;

        if (messageSpec.isInterconnectWSEnabled()
            && (messageStore instanceof InterconnectMessageStore)) {
            isWebServiced = true;
        }

        return isWebServiced;
    }

    public WSClassFactory getWsClassFactory() {
        // Takes the shared WSClassFactory instance on first use, unless one was injected with
        // setWsClassFactory.
        if (wsClassFactory == null) {
            wsClassFactory = WSClassFactory.getInstance();
        }

        return wsClassFactory;
    }

    public void setWsClassFactory(final WSClassFactory wsClassFactory) {
        this.wsClassFactory = wsClassFactory;
    }

    /**
     * Stores the current proxy and returns its URL, retrying store failures up to
     * incomingStoreAttempts times. For web-service specs the store is prepared first, then the
     * whole proxy is sent to deprocessUrl plus filename. Otherwise the content bytes are written
     * to a new file in the deprocess directory.
     */
    protected URL storeMessage(MessagingData messagingData, String filename, boolean isWebServiced)
        throws InterconnectMessageStoreException, MessageStoreWriteException, 
            ExceedMaxLengthRestrictedFileException, IOException {
        URL url = null;
        int sh = ProcessTaskBase.sharedFlag;
        MessageStore messageStore = messagingData.getMessageStore();
        MessageSpec messageSpec = messagingData.getMessageSpec();
        UserProfile userProfile = messageStore.getUserProfile();
        MessageProxy messageProxy = messagingData.getMessageProxy();
        URL deprocessDirectoryURL = messagingData.getDeprocessDirectory();
        URL deprocessUrl = messagingData.getDeprocessUrl();
        int j = 0;

        // Example with 3 attempts and 1000 ms: failures on tries 0 and 1 each wait about a second,
        // and a failure on try 2 is thrown.
        while (j < incomingStoreAttempts) {
            try {
                if (isWebServiced) {
                    populateWSMessageStore(messageStore, messageSpec, userProfile,
                        deprocessUrl);
                    url = messageStore.convertToURL(deprocessUrl.toString(), filename);
                    messageStore.store(messageProxy, url);

                    // With ProcessTaskBase.sharedFlag at zero, a web-service store returns here
                    // and never reaches the file branch.
                    if (sh == 0) {
                        return url;
                    }
                }

                // The directory URL is decoded, so escapes such as %20 become real characters
                // before the file is created.
                File newFile = FileUtils.createUniqueFile(
                    FileUtils.getFixedPath(URLDecoder.decode(
                        FileUtils.getPath(deprocessDirectoryURL))), filename, true);
                int length = getFileFullPathMaxLength();

                // The check uses the absolute path, so a long deprocess directory can push even a
                // short filename over the limit.
                if (newFile.getAbsolutePath().length() > length) {
                    throw new ExceedMaxLengthRestrictedFileException(stringTable[47] + length
                            + ""
                            + newFile.getAbsolutePath());
                }

                url = messageStore.convertToURL(newFile.getAbsolutePath());
                url = messageStore.store(messageProxy.getContent(), url);
                break;
            } catch (InterconnectMessageStoreException ise) {
                // Interconnect errors, including those raised by populateWSMessageStore, leave at
                // once with no retry.
                throw ise; 
            } catch (MessageStoreException mse) {
                // Only the last try throws. A non-write store error is wrapped, so callers see a
                // MessageStoreWriteException, which isTemporaryError counts as temporary.
                if (j == (incomingStoreAttempts - 1)) {
                    if (mse instanceof MessageStoreWriteException) {
                        throw (MessageStoreWriteException) mse;
                    } else {
                        throw new MessageStoreWriteException(stringTable[46], mse);
                    }
                }

                // Waiting on the shared lock rather than sleeping lets any thread that notifies
                // lock end the pause early. An interrupt also ends it, and the next try follows.
                synchronized (lock) {
                    try {
                        lock.wait(incomingStoreRetryInterval);
                    } catch (Exception e) {
                    }
                }
            }

            j++;

            if (sh != 0) {
                break;
            }
        }

        // Reached after a file store, or with null when incomingStoreAttempts is 0.
        return url;
    }

    /**
     * Attaches the converter, web-service endpoint and message handler named by the spec to the
     * interconnect store, each created through the WSClassFactory. The order matters: the handler
     * receives the converter already set on the store, plus a connection client for the user
     * profile.
     */
    protected void populateWSMessageStore(MessageStore messageStore, MessageSpec messageSpec,
        UserProfile userprofile, URL deprocessUrl)
        throws InterconnectMessageStoreException, InterconnectMessageStoreWriteException {
        int sh = ProcessTaskBase.sharedFlag;

        // The URL must be present and its scheme must equal http, compared without case, so an
        // https URL fails this check. These two errors are thrown before the try block and so are
        // not rewrapped.
        if (deprocessUrl == null) {
            throw new ConfigSettingMessageStoreException(stringTable[37]);
        } else if (!stringTable[31].equalsIgnoreCase(deprocessUrl.getProtocol())) {
            throw new ConfigSettingMessageStoreException(stringTable[36]
                    + deprocessUrl.toString() +
                    stringTable[33]);
        }

        try {
            // The cast assumes isWebServiced was true; otherwise the ClassCastException lands in
            // the Throwable catch and becomes an InterconnectMessageStoreException.
            InterconnectMessageStore ims = (InterconnectMessageStore) messageStore;

            // Set the IHMSEndpointMessageConverter
            if (messageSpec.getClassnameConverter() != null) {
                ims.setIHMSEndpointMessageConverter(
                    (IHMSEndpointMessageConverter) getWsClassFactory()
                            .getClassInstance(
                                messageSpec.
                                getClassnameConverter()));

                if (sh != 0) {
                    wsConverterCount++;
                    throw new ConfigurationException(stringTable[35]);
                }
            } else {
                throw new ConfigurationException(stringTable[35]);
            }

            if (messageSpec.
                getClassnameWSEndpoint() != null) {
                try {
                    ims.setIHMSEndpointWSService(
                        (IHMSEndpointWSService) getWsClassFactory()
                                .getClassInstance(
                                    messageSpec.
                                    getClassnameWSEndpoint()));
                } catch (Throwable t) {
                    // When the root cause is a refused connection or an unreadable WSDL, it is
                    // turned into a WebServiceException, so the outer catch reports it as a write
                    // failure. Anything else is rethrown unchanged and mapped by the later
                    // catches.
                    final Throwable rootcause = ExceptionUtils.getRootCause(t);

                    if ((rootcause instanceof ConnectException) ||
                            (rootcause instanceof InaccessibleWSDLException)) {
                        WebServiceException wse = new WebServiceException(rootcause);

                        throw wse;
                    } else {
                        throw t;
                    }
                }
            } else {
                throw new ConfigurationException(stringTable[32]);
            }

            if (messageSpec.
                getClassnameMessageHandler() != null) {
                IHMSEndpointMessageHandler endpointMessageHandler =
                    (IHMSEndpointMessageHandler) getWsClassFactory()
                            .getClassInstance(
                                messageSpec.
                                getClassnameMessageHandler());

                endpointMessageHandler.setIHMSEndpointMessageConverter(
                    ims.getIHMSEndpointMessageConverter());
                endpointMessageHandler.setConnectionClient(getConnectionManager()
                    .getConnectionClient(userprofile));
                ims.setIHMSEndpointMessageHandler(endpointMessageHandler);

                if (sh != 0) {
                    throw new ConfigurationException(stringTable[34]);
                }
            } else {
                throw new ConfigurationException(stringTable[34]);
            }
        } catch (WebServiceException ws) {
            throw new InterconnectMessageStoreWriteException(ws.getMessage(), ws);
        } catch (ConstructionException ce) {
            throw new InterconnectMessageStoreException(ce.getMessage(), ce);
        } catch (ConfigurationException e) {
            throw new ConfigSettingMessageStoreException(e.getMessage(), e);
        } catch (Throwable e) {
            throw new InterconnectMessageStoreException(e.getMessage(), e);
        }
    }

    /**
     * Saves the failed incoming message to the receive-pending directory with its attempt count
     * raised by one, records why on messagingData, optionally deletes the received file, and
     * clears the proxy. It returns true once the message is stored. Any exception along the way is
     * recorded instead, and false is returned.
     */
    protected boolean moveToPending(MessagingData messagingData, byte[] originalBytes,
        boolean storeMessage, boolean isWebServiced, boolean isTemporaryError,
        Exception resultException) {
        int sh = ProcessTaskBase.sharedFlag;
        MessageProxy messageProxy = messagingData.getMessageProxy();
        MessageStore messageStore = messagingData.getMessageStore();
        URL receivePendingDirectory = messagingData.getReceivePendingDirectory();

        try {
            MessageProxy orig = null;

            // In clear-payload mode the live proxy itself is changed and stored, so the caller's
            // proxy also gets the new timestamp and attempt count. Otherwise a copy is rebuilt
            // from originalBytes and the live proxy is left alone.
            if (storeIncomingPendingMessageAsClearPayload) {
                orig = messageProxy;
                orig.setOriginalContent(messageProxy.getClearOriginalContent());
                orig.setOriginalContentHashed(false);
                if (sh != 0) {
                    orig = (MessageProxy) FileUtils.deserialize(originalBytes);
                }
            } else {
                orig = (MessageProxy) FileUtils.deserialize(originalBytes);
            }

            // keep the original timestamp value for temporary errors
            if ((!isTemporaryError) || (orig.getTimestamp() == 0)) {
                orig.setTimestamp(System.currentTimeMillis());
            }

            orig.setAttempts(orig.getAttempts() + 1);
            byte[] origBytes = FileUtils.serialize(orig);

            // Use the original filename if it exists
            String filename = messageProxy.getFilename();

            if (filename == null) {
                filename = "";
            }

            // Web-service write failures get a fresh name, ws_ plus a new message ID, which drops
            // the original name. Other failures keep the original name, prefixed with a new
            // message ID.
            if (resultException instanceof InterconnectMessageStoreWriteException) {
                filename = stringTable[27] + MessageProxy.createMessageID();
            } else {
                //prefix new filename with Message ID
                filename = MessageProxy.createMessageID() + filename;
            }

            URL url = messageStore.convertToURL(receivePendingDirectory.toString(),
                    filename);
            boolean returnValue = false;

            url = messageStore.store(origBytes, url);
            returnValue = true;

            String errorcode;
            final String errAppend;
            if (isTemporaryError) {
                errAppend = stringTable[20];
            } else {
                errAppend = stringTable[28];
            }
            errorcode = "";

            // Error codes come from WSError only for web-service messages; file-based messages
            // record an empty code.
            if (isWebServiced) {
                errorcode = WSError.getClientErrorCode(resultException);
            }

            // Example text for a temporary error without web service: Temporary error, the message
            // was moved to, followed by the stored path.
            messagingData.addError(errorcode, errorcode + errAppend + stringTable[25] +
                FileUtils.getPath(url) + "", null);

            // remove the received message
            if (storeMessage) {
                // Removal happens only after the pending copy is stored, so a failed store never
                // loses the received file.
                removeMessageFile(messagingData, isWebServiced);
            }

            // Cleared only on success; on the failure path the proxy stays set.
            messagingData.setMessageProxy(null);

            return returnValue;
        } catch (Exception e) {
            String errMsg;
            if (isTemporaryError) {
                errMsg = stringTable[24];
            } else {
                errMsg = stringTable[23];
            }

            if (Debug.isDebugMode(this)) {
                Debug.debug(
                    stringTable[26] +
                    errMsg +
                    stringTable[22], e);
            }

            String errorcode;
            String errAppend = stringTable[19];
            if (isTemporaryError) {
                errAppend = stringTable[30];
            } else {
                errAppend = stringTable[19];
            }

            errorcode = "";

            if (isWebServiced) {
                errorcode = WSError.getClientErrorCode(e);
            }

            // Example text with an empty code for a temporary error: a colon, then temporary
            // error, it could not be moved to the pending folder.
            messagingData
                    .addError(errorcode, errorcode + stringTable[29] + errAppend + stringTable[21],
                            e);

        }

        return false;
    }

    /**
     * Store write, connection and communication failures count as temporary; in moveToPending this
     * keeps the message's first timestamp.
     */
    protected boolean isTemporaryError(Exception resultException) {
        return ((resultException instanceof MessageStoreWriteException)
        || (resultException instanceof ConnectionException)
         || (resultException instanceof CommunicationException));
    }

    /**
     * Example: for application type X this gives X acknowledgement for an acknowledgement of type
     * 1, X response when responseTo is set, and plain X otherwise. These match the type names
     * logProcessSummary looks up.
     */
    protected String getType(MessageProxy messageProxy) {
        String type = null;

        if ((messageProxy instanceof AcknowledgementProxy)
            && (((AcknowledgementProxy) messageProxy).getAcknowledgementType()
                == 1)) {
            type = messageProxy.getApplicationType() + stringTable[10];
        } else {
            String responseTo = messageProxy.getResponseTo();

            type = messageProxy.getApplicationType()
                    + ((responseTo == null) || responseTo.isEmpty() ? "" : stringTable[4]);
        }

        return type;
    }

    /**
     * A null exception gives Unknown error. Communication, I/O, HTTP and connection exceptions
     * give Communication error, and any other exception gives Message error. With
     * ProcessTaskBase.sharedFlag nonzero, the first group also falls through to Message error.
     */
    protected String getErrorType(Exception e) {
        String errorType = stringTable[62];

        if (e != null) {
            if (e instanceof CommunicationException || e instanceof IOException ||
                    e instanceof HttpException
                    || e instanceof ConnectionException) {
                errorType = stringTable[61];
                if (ProcessTaskBase.sharedFlag == 0) {
                    return errorType;
                }
            }
            errorType = stringTable[60];
        }

        return errorType;
    }

    /**
     * Deletes the received message file. If that fails, the path is added to the removal register
     * together with its checksum, so it can be deleted later. Every failure is recorded on
     * messagingData and nothing is thrown.
     */
    void removeMessageFile(MessagingData messagingData, boolean isWebServiced) {
        // remove the original message file
        MessageStore messageStore = messagingData.getMessageStore();
        URL msgUrl = messagingData.getMessage();

        try {
            messageStore.remove(msgUrl);
        } catch (Exception ex) {
            // register the file to possibly delete later
            String origname = FileUtils.getPath(msgUrl);

            messagingData.addError(stringTable[50] + origname, ex);

            try {
                String checksum = ChecksumManager.compute(origname);

                // Checking path and checksum together keeps a repeated failure on the same file
                // from being registered and reported twice.
                if (!DefaultMessageStore.RemovalRegister.contains(origname, checksum)) {
                    DefaultMessageStore.RemovalRegister.add(origname, checksum);

                    if (Debug.isDebugMode(this)) {
                        Debug.debug(stringTable[52] + origname + stringTable[53]);
                    }

                    String errorcode = "";

                    if (isWebServiced) {
                        errorcode = WSError.getClientErrorCode(ex);
                    }

                    messagingData.addError(errorcode,
                        errorcode + stringTable[49] + origname + stringTable[55]
                        + stringTable[48], null);
                }
            } catch (Exception e) {
                // Reached when computing the checksum or registering fails; the file then stays
                // unregistered, and only this error is recorded.
                if (Debug.isDebugMode(this)) {
                    Debug.debug(stringTable[51], e);
                }

                String errorcode = "";

                if (isWebServiced) {
                    errorcode = WSError.getClientErrorCode(e);
                }

                messagingData
                        .addError(errorcode,
                            errorcode + stringTable[54] + stringTable[48],
                            e);
            }
        }
    }

    /**
     * When archiving is enabled, copies the current proxy's content into the spec's archive
     * directory under filename. A failure is recorded with reqmsg in its text and is not thrown,
     * so the caller carries on.
     */
    protected void archiveMessage(MessagingData messagingData, boolean isWebServiced,
        String filename, URL reqmsg) {
        MessageStore messageStore = messagingData.getMessageStore();
        MessageSpec messageSpec = messagingData.getMessageSpec();
        MessageProxy messageProxy = messagingData.getMessageProxy();

        if (messageSpec.isDeprocessArchiveEnabled()) {
            try {
                URL reqCopy =
                    messageStore.convertToURL(messageSpec.getDeprocessArchiveDirectory(),
                        filename);
                messageStore.store(messageProxy.getContent(), reqCopy);
            } catch (Exception ex) { // handle failure to store copy
                String errorcode = "";

                if (isWebServiced) {
                    errorcode = WSError.getClientErrorCode(ex);
                }

                messagingData
                        .addError(errorcode,
                            errorcode + stringTable[13] + reqmsg + stringTable[14]
                            + messageSpec.getDeprocessArchiveDirectory()
                            + "", ex);

                if (Debug.isDebugMode(this)) {
                    Debug.debug(stringTable[15] + reqmsg + "", ex);
                }
            }
        }
    }

    /**
     * Example with a limit of 10: abcdefghijk.ack, 15 characters, becomes abcdef.ack, keeping the
     * extension; a name without the extension, or a limit of 3 or less, is simply cut to the
     * limit. The extension check ignores case, but the kept extension is written in lower case.
     */
    protected void shortenAckFilename(AcknowledgementProxy messageProxy)
        throws MalformedURLException, ExceedMaxLengthRestrictedFileException {
        int length = getFilenameMaxLength();
        String filename = messageProxy.getFilename();

        if (filename.length() > length) {
            if (filename.toLowerCase().endsWith(stringTable[38])
                    && (length > 3)) {
                filename = filename.substring(0, (length - 4)) + stringTable[38];

                // The name is already exactly the limit long here, so this second cut removes
                // nothing.
                if (ProcessTaskBase.sharedFlag != 0) {
                    filename = filename.substring(0, length);
                }
            } else {
                filename = filename.substring(0, length);
            }

            messageProxy.setFilename(filename);
        }
    }

    protected String getUsername(UserProfile userProfile) {
        // Null when the profile has no messaging settings.
        return userProfile.getMessaging()
                == null ? null : userProfile.getMessaging().getUsername();
    }

    protected String getSessionID(UserProfile userProfile) {
        // Null when the profile has no messaging settings, as in getUsername.
        return userProfile.getMessaging()
                == null ? null : userProfile.getMessaging().getSessionID();
    }

    protected void logToErrorLog(String errorCode, Throwable thrown, String level, String comment) {
        // Delegates to the configuration's error log, so setConfiguration must have been called
        // first.
        getConfiguration().getErrorLog().log(errorCode, thrown, level, comment);
    }

    static {
        // Runs once when the class loads, before any instance initializer, so the field
        // initializers above can already read the table.
        lookupKeyE = "";
        lookupKeyF = "";
        lookupKeyD = "";

        // 63 entries. Indexes 0 to 55 and 60 to 62 are message fragments, 56, 57 and 59 are
        // profile setting keys, and 58 supplies the bytes for SimpleHashUtils.
        String[] s = new String[63];
        s[0] = ":";
        s[1] = "Setup";
        s[2] = " for ";
        s[3] = " message(s) failed for profile ";
        s[4] = " response";
        s[5] = "General";
        s[6] = "\n";
        s[7] = "";
        s[8] = "\n\t\t";
        s[9] = "Some messages failed; see the event log";
        s[10] = " acknowledgement";
        s[11] = "\n\t";
        s[12] = "Unknown";
        s[13] = ": could not archive ";
        s[14] = " to ";
        s[15] = "Could not archive ";
        // MessageFormat pattern for logEventStatus, filled with from, to, the call name and the
        // elapsed milliseconds.
        s[16] = "{0} -> {1}: {2} took {3} ms";
        s[17] = ", cancelled=";
        s[18] = "[state=";
        s[19] = "it could not be moved to the pending folder";
        s[20] = "Temporary error";
        s[21] = "";
        s[22] = "";
        s[23] = "an error";
        s[24] = "a temporary error";
        s[25] = ", the message was moved to ";
        s[26] = "Could not move the message after ";
        s[27] = "ws_";
        s[28] = "Error";
        s[29] = ": ";
        s[30] = "temporary error, it could not be moved to the pending folder";
        s[31] = "http";
        s[32] = "The message spec names no web service endpoint class";
        s[33] = " is not an http URL";
        s[34] = "The message spec names no message handler class";
        s[35] = "The message spec names no message converter class";
        s[36] = "The deprocess URL ";
        s[37] = "The message spec has no deprocess URL";
        s[38] = ".ack";
        s[39] = " stored in ";
        s[40] = " sent to the web service";
        s[41] = "Negative acknowledgement created,";
        s[42] = "cancelled";
        s[43] = "succeeded";
        s[44] = "failed";
        s[45] = "running";
        s[46] = "Could not store the message";
        s[47] = "The file path is longer than ";
        s[48] = "";
        s[49] = ": the message file ";
        s[50] = "Could not remove the message file ";
        s[51] = "Could not register the message file for removal";
        s[52] = "Message file ";
        s[53] = " registered for removal";
        s[54] = ": could not register the message file for removal";
        s[55] = " will be removed later";
        s[56] = "incoming.pending.clearpayload";
        s[57] = "outgoing.nack.enabled";
        s[58] = "HMS";
        s[59] = "store.rejected.message";
        s[60] = "Message error";
        s[61] = "Communication error";
        s[62] = "Unknown error";
        stringTable = s;
    }

    private static final String[] stringTable;
    static final String lookupKeyE;
    static final String lookupKeyF;
    static final String lookupKeyD;

}
