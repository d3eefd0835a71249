/*
 * Keeps one connection manager per user profile and opens and closes that profile's messaging
 * connection on a background thread, so a caller blocks for no longer than a configurable timeout.
 * openConnection and closeConnection are reference counted: a connect or disconnect thread is
 * started or awaited only when the count has to leave or return to zero, and nested calls just
 * adjust the count. Callers wait on a shared lock object, which the thread notifies when it ends
 * and cancelConnectionOperation notifies to abort the wait. A result that arrives while the cancel
 * or timeout flag is still set is reversed by the thread itself. Timeouts are static, shared by
 * all managers, and reread from the system profile settings whenever that profile changes.
 */
package nz.co.aldazo.hms2.client.standard;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.PerformanceLog;
import nz.co.aldazo.hms2.ProfileEvent;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.SystemProfileEvent;
import nz.co.aldazo.hms2.SystemProfileListener;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.config.IConfiguration;
import nz.co.aldazo.hms2.connection.global.request.ConnectionResultDetailData;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.OperationCancelledException;
import nz.co.aldazo.hms2.exception.OperationFailedException;
import nz.co.aldazo.hms2.exception.OperationTimedOutException;
import nz.co.aldazo.hms2.messaging.IMessaging;
import nz.co.aldazo.hms2.messaging.Messaging;

import org.apache.commons.lang.StringUtils;

/**
 * Management of the <code>Connection</code> object for 
 * the {@link nz.co.aldazo.hms2.UserProfile} 
 */
public class MessagingConnectionManager 
{

    /**
     * Profile whose messaging connection is managed; set at construction and set to null by clear.
     */
    private UserProfile userProfile;

    /**
     * Held only for its getter and setter; nothing else in this class reads it.
     */
    private IConfiguration configuration;

    /**
     * Thread of the most recent connect or disconnect. It is set to null once its result has been
     * taken over, so null means there is no pending or unconsumed result.
     */
    private ConnectionThread connectionThread;

    /**
     * Number of openConnection calls not yet balanced by closeConnection; 0 means the connection
     * is not logically open. It changes only inside the synchronized open and close methods and in
     * clear.
     */
    private int referenceCount;

    /**
     * Set by cancelConnectionOperation and cleared at the start of each open or close. It is read
     * by the waits and, once its work is done, by the connection thread.
     */
    private boolean cancelRequested;

    /**
     * Set when a caller gives up waiting. The connection thread reads it to reverse a late success
     * and to decide whether to write a failure to the error log.
     */
    private boolean timedOut;

    /**
     * Created in the constructor, exposed by the getter and set to null by clear; nothing else in
     * this class writes it.
     */
    private ConnectionResultDetailData connectionResultDetailData;

    /**
     * These seven flags are written only through their setters and reset by clear; no method in
     * this class reads them.
     */
    private boolean gcsConnectionErrorOccurred;
    private boolean jmsSendErrorOccurred;
    private boolean jmsReceiveErrorOccurred;
    private boolean httpSendErrorOccurred;
    private boolean httpReceiveErrorOccurred;
    private boolean jmsConnectionErrorOccurred;
    private boolean httpConnectionErrorOccurred;

    public ConnectionResultDetailData getConnectionResultDetailData() {
        return connectionResultDetailData;
    }

    public boolean isJmsSendErrorOccurred() {
        return jmsSendErrorOccurred;
    }

    public void setJmsSendErrorOccurred(boolean jmsSendErrorOccurred) {
        this.jmsSendErrorOccurred = jmsSendErrorOccurred;
    }

    public boolean isJmsReceiveErrorOccurred() {
        return jmsReceiveErrorOccurred;
    }

    public void setJmsReceiveErrorOccurred(boolean jmsReceiveErrorOccurred) {
        this.jmsReceiveErrorOccurred = jmsReceiveErrorOccurred;
    }

    public boolean isHttpSendErrorOccurred() {
        return httpSendErrorOccurred;
    }

    public void setHttpSendErrorOccurred(boolean httpSendErrorOccurred) {
        this.httpSendErrorOccurred = httpSendErrorOccurred;
    }

    public boolean isHttpReceiveErrorOccurred() {
        return httpReceiveErrorOccurred;
    }

    public void setHttpReceiveErrorOccurred(boolean httpReceiveErrorOccurred) {
        this.httpReceiveErrorOccurred = httpReceiveErrorOccurred;
    }

    public boolean isGcsConnectionErrorOccurred() {
        return gcsConnectionErrorOccurred;
    }

    public void setGcsConnectionErrorOccurred(boolean gcsConnectionErrorOccurred) {
        this.gcsConnectionErrorOccurred = gcsConnectionErrorOccurred;
    }

    public boolean isJmsConnectionErrorOccurred() {
        return jmsConnectionErrorOccurred;
    }

    public void setJmsConnectionErrorOccurred(boolean jmsConnectionErrorOccurred) {
        this.jmsConnectionErrorOccurred = jmsConnectionErrorOccurred;
    }

    public boolean isHttpConnectionErrorOccurred() {
        return httpConnectionErrorOccurred;
    }

    public void setHttpConnectionErrorOccurred(boolean httpConnectionErrorOccurred) {
        this.httpConnectionErrorOccurred = httpConnectionErrorOccurred;
    }

    /**
     * Monitor for the wait and notify between callers and the connection thread. It is separate
     * from this object's monitor, which the synchronized open and close methods hold for the whole
     * call.
     */
    private final Object stateLock = 
        new Object();

    // default value of the connection timeout
    private static final long defaultConnectionTimeout = 120000L;

    // default value of the disconnection timeout
    private static final long defaultDisconnectionTimeout = 15000L;

    // default value of the failsafe timeout
    private static final long defaultFailsafeTimeout = 600000L;
    
    // Connection states
    public static final int IDLE = 0;
    /**
     * States 0 to 2 mean an operation has not finished, and 3 to 6 are final results.
     * waitForConnectionThread compares against DISCONNECTING, so this ordering must be kept.
     */
    public static final int CONNECTING = 1;
    public static final int DISCONNECTING = 2;
    public static final int CONNECTION_SUCCEEDED = 3;
    public static final int CONNECTION_FAILED = 4;
    public static final int DISCONNECTION_SUCCEEDED = 5;
    public static final int DISCONNECTION_FAILED = 6;

    // The timeout period in milliseconds for failing if a connection to the mail server can't be established
    private static long connectionTimeout = defaultConnectionTimeout;

    // The timeout period in milliseconds for failing if a disconnection from the mail server can't be completed
    private static long disconnectionTimeout = defaultDisconnectionTimeout;

    // Running time in milliseconds after which a pending connection thread is killed
    private static long failsafeTimeout = defaultFailsafeTimeout;

    // Strings
    private static final String [] lookupStrings = {
            "Could not close the messaging connection of ",
            "messaging.timeout.failsafe",
            "messaging.timeout.connect",
            "messaging.timeout.disconnect",
            "JMS",
            " timed out",
            "timed out",
            ", state ",
            "connect",
            ", references ",
            ", state ",
            "disconnecting",
            " was cancelled",
            ": ",
            ", state ",
            "The messaging connection of ",
            "Could not connect the messaging of ",
            "Messaging connection of ",
            "UNKNOWN",
            "FAILED",
            "DISCONNECTING",
            "IDLE",
            "SUCCEEDED",
            "CONNECTING",
            "userProfile",
            "Could not cancel the messaging connection",
            "Could not disconnect the messaging of ",
            "disconnect",
            "",
            "The messaging disconnection of " };

    /**
     * One manager per user profile, created on first request; all access goes through a lock on
     * the map itself. Keys are matched by UserProfile's equals and hashCode.
     */
    private static Map managersByProfile;

    /**
     * Runs once when the class loads: it reads the timeouts, creates the map, then registers a
     * listener for system profile events.
     */
    static
    {
        // The settings are loaded before any manager can be requested, so every manager starts
        // with the configured timeouts.
        loadSettings();

        managersByProfile = new HashMap();

        // Reload settings when the profile changes and drop managers of removed user profiles
        SystemProfile.addSystemProfileListener(new SystemProfileListener()
        {
            // Every change to the system profile rereads the three timeout settings.
            public void onProfileChanged(ProfileEvent e)
            {
                loadSettings();
            }

            // A new user profile needs nothing here; its manager is created on first use.
            public void onUserProfileAdded(SystemProfileEvent e)
            {
            }

            // This only removes the map entry. The manager is not cleared, so its thread keeps
            // running and any caller that still holds the manager can go on using it.
            public void onUserProfileRemoved(SystemProfileEvent e)
            {
                synchronized (managersByProfile)
                {
                    managersByProfile.remove(e.getUserProfile());
                }
            }
        });
    }

    /**
     * Reads the three timeout settings by the keys stored in lookupStrings, passing each current
     * value as the default argument to getLongProperty.
     */
    private static void loadSettings()
    {
        // Keys for the connect, disconnect and failsafe timeouts, in that order. Reordering
        // lookupStrings would change which settings are read.
        String[] settingsNeeded = new String[]{
                lookupStrings[2], lookupStrings[3], lookupStrings[1]};

        Properties settings = SystemProfile.getProfileSettings(settingsNeeded);
        
        connectionTimeout = PropertiesUtils.getLongProperty(
                settings, lookupStrings[2], connectionTimeout);
        
        disconnectionTimeout = PropertiesUtils.getLongProperty(
                settings, lookupStrings[3], disconnectionTimeout);
        
        failsafeTimeout = PropertiesUtils.getLongProperty(
                settings, lookupStrings[1], failsafeTimeout);
        
    }

    /**
     * Gets the {@link MessagingConnectionManager} for
     * the specified user profile.
     */
    protected static MessagingConnectionManager getMessagingConnectionManager(
        UserProfile userProfile)
    {

        // Validates the profile argument, named by lookupStrings[24], before it is used as a map
        // key.
        Parameters.checkNullPointer(
                userProfile, UserProfile.class, lookupStrings[24]);

        MessagingConnectionManager result = null;

        // Lookup and creation happen under one lock, so concurrent callers for the same profile
        // receive the same manager.
        synchronized (managersByProfile)
        {

            result = (MessagingConnectionManager) managersByProfile.get(userProfile);

            if (result == null)
            {
                result = new MessagingConnectionManager(userProfile);
                managersByProfile.put(userProfile, result);
            }

        }

        return result;
    }

    /**
     * Private, so managers come only from getMessagingConnectionManager and its map. A new manager
     * has a zero count and no thread.
     */
    private MessagingConnectionManager(UserProfile userProfile)
    {
        this.userProfile = userProfile;
        this.connectionResultDetailData = new ConnectionResultDetailData();
    }

    /**
     * Clears every registered manager and then empties the map. Any Throwable is reported only in
     * debug mode, and one raised partway through leaves the remaining managers and the map as they
     * were.
     */
    public static void clearAll() {
            try {
                if (managersByProfile != null) {
                    for (Map.Entry entry : (Set<Map.Entry>) managersByProfile.entrySet()) {
                        ((MessagingConnectionManager) entry.getValue()).clear();
                    }

                    managersByProfile.clear();
                }
            } catch (Throwable throwable) {
                if (Debug.isDebugMode(MessagingConnectionManager.class))
                    Debug.debug(lookupStrings[25], throwable);
            }


    }

    /**
     * Kills any current thread and resets the count, the timeout flag and all error flags. The
     * profile and the result detail become null, so getConnectionResultDetailData returns null
     * afterwards.
     */
    public void clear()
    {
        if (connectionThread != null)
        {
            Utils.killThread(connectionThread);
        }
        this.userProfile = null;
        this.referenceCount = 0;
        this.timedOut = false;
        this.connectionResultDetailData = null;
        this.gcsConnectionErrorOccurred = false;
        this.jmsSendErrorOccurred = false;
        this.jmsReceiveErrorOccurred = false;
        this.httpSendErrorOccurred = false;
        this.httpReceiveErrorOccurred = false;
        this.jmsConnectionErrorOccurred = false;
        this.httpConnectionErrorOccurred = false;

    }

    /**
     * Makes the profile's connection logically open and counts the caller. It first settles a
     * pending disconnection: it waits up to connectionTimeout for a DISCONNECTING thread, or kills
     * one that has run past failsafeTimeout, and throws on cancel or timeout. After that, a
     * positive count is simply incremented. Otherwise a still-valid earlier success is reused, a
     * running connect thread is awaited, or a new connect thread is started and awaited. The
     * method holds this object's monitor throughout, so other open and close calls on the same
     * manager queue behind it for as long as it waits.
     */
    public synchronized void openConnection() 
        throws ConnectionException, 
                OperationFailedException
    {
        // Read once from AbstractClient. Wherever it is tested, zero lets a branch that has just
        // reset the state leave the labelled block and continue; any other value does not break
        // out at that point.
        int flag = AbstractClient.controlFlag;

        // Both flags belong to a single call. Clearing them here means a cancel or timeout from an
        // earlier call no longer affects this one, including the undo check of a ConnectionThread
        // that is still running.
        this.cancelRequested = false;
        this.timedOut = false;

        // With no thread the state counts as IDLE. Otherwise it is whatever the last started
        // thread last recorded, which can be a finished result that was never consumed.
        int connectionState = connectionThread == null ? 0 : connectionThread.getConnectionState();

        if (Debug.isDebugMode(MessagingConnectionManager.class)) {
            Debug.debug(lookupStrings[17] + userProfile.getMessaging().getMailbox()
                    + lookupStrings[10] + stateName(connectionState));
        }

        if (Debug.isDebugMode(MessagingConnectionManager.class)) {
            Debug.debug(lookupStrings[17] + userProfile.getMessaging().getMailbox()
                    + lookupStrings[13] + lookupStrings[9] + referenceCount);
        }

        // Inside the DISCONNECTING branch, every way out is a return, a break to the open path
        // below, or an exception.
        waitForDisconnection:
        {
            if (connectionState == 2) {
                // A disconnect thread older than failsafeTimeout (600000 ms by default) is killed.
                // The messaging layer is then asked directly whether the link is up, which decides
                // between a count of 1 and starting over from zero.
                if (connectionThread.getRunningTime() > failsafeTimeout) {
                    Utils.killThread(connectionThread);
                    connectionThread = null;
                    connectionState = 0;

                    if (isReallyConnected()) {
                        referenceCount = 1;
                        return;
                    }
                    referenceCount = 0;
                    if (flag == 0)
                        break waitForDisconnection;
                }

                // stateLock must be held for waitForConnectionThread, which releases it while
                // waiting so that the thread's final notify and cancelConnectionOperation can get
                // in. The InterruptedException is ignored; the state read below decides what
                // happened.
                synchronized (stateLock) {
                    try {
                        waitForConnectionThread(connectionTimeout);
                    } catch (InterruptedException ie) {

                    }
                }

                connectionState = connectionThread.getConnectionState();

                // The disconnect finished during the wait, so the manager is reset to IDLE with no
                // references, and a fresh connect follows.
                if (connectionState == 5) {
                    referenceCount = 0;
                    connectionThread = null;
                    connectionState = 0;
                    if (flag == 0)
                        break waitForDisconnection;
                }

                // A failed disconnect that left the link up keeps the state DISCONNECTION_FAILED
                // and is handled after the block, which returns without a new connect. If the link
                // is down, the manager resets to IDLE.
                if (connectionState == 6) {
                    if (isReallyConnected()) {
                        break waitForDisconnection;
                    }
                    referenceCount = 0;
                    connectionThread = null;
                    connectionState = 0;

                    if (flag == 0)
                        break waitForDisconnection;

                }

                // The disconnect is still unfinished here. A cancel from cancelConnectionOperation
                // is reported as such; otherwise the wait ran out.
                if (cancelRequested) {
                    throw new OperationCancelledException(lookupStrings[15] + userProfile.getName()
                        + lookupStrings[12]);
                }

                 // Setting timedOut tells the still-running thread to reverse its result if it
                 // later succeeds. The response time is logged from the thread's start until now.
                 timedOut = true;
                 PerformanceLog.getInstance().logServerResponseTime(userProfile.getMessaging().getMailbox(), lookupStrings[4],
                            lookupStrings[8], new Date(connectionThread.getStartTime()),
                            new Date(), lookupStrings[6]);

                 throw new OperationTimedOutException(lookupStrings[15] + userProfile.getName()
                     + lookupStrings[5]);
            }
        }

        // Reached after a failed disconnect that left the link up. The thread is dropped and the
        // count is left as it was, so the connection is treated as already open.
        if (connectionState == 6) {
            if (isReallyConnected()) {
                connectionThread = null;
                return;
            }
        }

        // Any other leftover disconnection result is consumed here, so the checks below see IDLE
        // and a zero count.
        boolean flag2 = connectionState == DISCONNECTION_SUCCEEDED
                    || connectionState == DISCONNECTION_FAILED;
        if (flag2) {
            referenceCount = 0;
            connectionThread = null;
            connectionState = IDLE;
        }
        if (Debug.isDebugMode(MessagingConnectionManager.class)) {
            Debug.debug(lookupStrings[17] + userProfile.getMessaging().getMailbox()
                    + lookupStrings[13] + lookupStrings[11]
                 + referenceCount);
        }

        // Nested opens share the connection. With a count of 2, this call makes it 3 and returns
        // at once; three closeConnection calls are then needed, and only the third starts a
        // disconnect.
        if (referenceCount > 0) {
            referenceCount ++;
            return;
        }

        if (Debug.isDebugMode(MessagingConnectionManager.class)) {
            Debug.debug(lookupStrings[17] + userProfile.getMessaging().getMailbox()
                    + lookupStrings[14] + stateName(connectionState));
        }

        // A connect result that was never consumed is reused only if the messaging layer still
        // reports a live link. Otherwise it is dropped and a new connect is made below.
        if (connectionState == 3) {
            if (isReallyConnected()) {
                referenceCount = 1;
                connectionThread = null;
                return;
            } else {
                connectionThread = null;
                connectionState = 0;
            }
        }

        // DISCONNECTION_SUCCEEDED was already turned into IDLE above, so in practice this admits
        // IDLE, CONNECTING and CONNECTION_FAILED.
        boolean connectionProceed = connectionState == 0
                        || connectionState == 1
                        || connectionState == 4 || connectionState == 5;

        if (connectionProceed) {
            // A connect thread that has run past failsafeTimeout is killed. If the link came up
            // anyway the count becomes 1; otherwise the state is IDLE and a new thread is started
            // next.
            if (connectionState == 1) {
                if (connectionThread.getRunningTime() > failsafeTimeout) {
                    Utils.killThread(connectionThread);
                    connectionThread = null;
                    connectionState = 0;
                    if (isReallyConnected()) {
                        referenceCount = 1;
                        return;
                    }
                }
            }

            // A connect thread still within its failsafe time is not replaced, and this call just
            // waits for its result. IDLE and CONNECTION_FAILED both start a new thread, so a
            // failed attempt is retried.
            if (connectionState != 1) {
                connectionThread = new ConnectionThread(true);
                connectionThread.start();
            }

            // The wait ends when the thread finishes, a cancel arrives or connectionTimeout
            // (120000 ms by default) passes, whichever comes first.
            synchronized (stateLock) {

                if (Debug.isDebugMode(MessagingConnectionManager.class)) {
                    Debug.debug(lookupStrings[17] + userProfile.getMessaging().getMailbox()
                            + lookupStrings[7] + stateName(connectionState));
                }
                try {
                    waitForConnectionThread(connectionTimeout);
                } catch (InterruptedException ie) {

                }
            }

            // The thread can still be CONNECTING here, or even IDLE if its run has not begun; both
            // fall through to the cancel or timeout branch.
            connectionState = connectionThread.getConnectionState();
            
            if (connectionState == CONNECTION_SUCCEEDED) {
                // If connection has completed successfully
                connectionThread = null;
                // The caller becomes the first reference, and the thread is dropped because its
                // result has been consumed.
                referenceCount = 1;
                return;
                
            } else if (connectionState == CONNECTION_FAILED) {
                // If connection failed
    
                Exception e = connectionThread.getException();
                
                // The thread's exception is taken before the thread is dropped and becomes the
                // cause of the ConnectionException.
                connectionThread = null;
                referenceCount = 0;
                                
                throw new ConnectionException(lookupStrings[16] + userProfile.getName(), e);
            } else {
                
                if (cancelRequested) {
                    throw new OperationCancelledException(
                            lookupStrings[15] + userProfile.getName()
                                    + lookupStrings[12]);
                } else {
                    
                    // If timeout occurred

                    // Set a flag indicating a TO has occurred.
                    timedOut = true;
                    
                    // The timed-out connect is logged against the mailbox from the thread's start
                    // time. The timedOut flag set just above makes the thread close the connection
                    // if its connect completes later.
                    PerformanceLog.getInstance().logServerResponseTime(
                            userProfile.getMessaging().getMailbox(),
                            lookupStrings[4],
                            lookupStrings[8], 
                            new Date(connectionThread.getStartTime()), 
                            new Date(), 
                            lookupStrings[6]);

                    throw new OperationTimedOutException(lookupStrings[15] + 
                            userProfile.getName() + lookupStrings[5]);
                }
            }
        }
    }

    /**
     * Releases one reference and disconnects when the last one goes. A connect still in progress
     * is first awaited for up to disconnectionTimeout, or killed after failsafeTimeout, and an
     * unconsumed connect result sets the count to 1. Then a count above 1 is decremented and a
     * count below 1 makes the call a no-op. At exactly 1, a disconnect thread is started, or a
     * running one awaited, within disconnectionTimeout in total. Like openConnection, it holds
     * this object's monitor while it waits.
     */
    public synchronized void closeConnection() 
        throws ConnectionException, 
            OperationFailedException
    {
        // The same control flag as in openConnection. Besides governing the breaks, a nonzero
        // value here limits the disconnect wait loop to a single pass.
        int flag = AbstractClient.controlFlag;

        cancelRequested = false;
        timedOut = false;
        // Total time spent waiting for the disconnect, so that repeated waits together stay within
        // disconnectionTimeout.
        long waitTime = 0L;
        int connectionState = connectionThread == null ? 0 : connectionThread.getConnectionState();

        waitForConnection:
        {
            // Mirrors the DISCONNECTING case of openConnection, here for a connect that has not
            // finished when a close arrives.
            if (connectionState == 1) {
                if (connectionThread.getRunningTime() > failsafeTimeout) {
                    Utils.killThread(connectionThread);

                    // If the killed connect never brought the link up, there is nothing to close,
                    // so the call ends with no references.
                    if (!isReallyConnected()) {
                        referenceCount = 0;
                        connectionThread = null;
                        return;
                    }

                    referenceCount = 1;
                    connectionThread = null;
                    connectionState = 0;
                    if (flag == 0)
                        break waitForConnection;
                }

                // The pending connect is given disconnectionTimeout (15000 ms by default) to
                // finish, not connectionTimeout.
                synchronized (stateLock) {
                    try {
                        waitForConnectionThread(disconnectionTimeout);
                    } catch (InterruptedException ie) {

                    }
                }

                connectionState = connectionThread.getConnectionState();
                // A connect that has finished counts as one reference, so the code below will
                // disconnect it.
                if (connectionState == CONNECTION_SUCCEEDED) {
                    referenceCount = 1;
                    connectionThread = null;
                    connectionState = 0;
                    if (flag == 0)
                        break waitForConnection;
                }

                // A failed connect with the link up is treated like a success. With the link down,
                // the state stays CONNECTION_FAILED and the check after the block returns.
                if (connectionState == 4) {
                    if (isReallyConnected()) {
                        referenceCount = 1;
                        connectionThread = null;
                        connectionState = 0;
                        if (flag == 0)
                            break waitForConnection;
                    } else {
                        break waitForConnection;
                    }
                }

                if (cancelRequested) {
                    throw new OperationCancelledException(
                            lookupStrings[29] + userProfile.getName()
                            + lookupStrings[12]);
                }

                // If timeout occurred

                // Set a flag indicating a TO has occurred.
                timedOut = true;

                // The connect is still unfinished after the wait. timedOut makes the thread close
                // the connection if its connect later succeeds, and the close attempt is logged as
                // timed out.
                PerformanceLog.getInstance().logServerResponseTime(
                            userProfile.getMessaging().getMailbox(),
                            lookupStrings[4],
                            lookupStrings[27], new Date(
                                    connectionThread.getStartTime()),
                            new Date(), lookupStrings[6]);

                throw new OperationTimedOutException(lookupStrings[29] + 
                            userProfile.getName() + lookupStrings[5]);
            }
        }


        // A failed connect with no live link leaves nothing to close; the count is not changed.
        if (connectionState == 4) {
            if (!isReallyConnected()) {
                connectionThread = null;
                return;
            }
        }

        // An unconsumed connect result, either a success or a failure with the link up, is adopted
        // as a single reference before the count is checked.
        boolean flag2 = connectionState == CONNECTION_SUCCEEDED || connectionState
                    == 4;
        if (flag2) {
            referenceCount = 1;
            connectionThread = null;
            connectionState = 0;
        }
        // Other references remain: with a count of 3, this call leaves 2 and the connection stays
        // open.
        if (referenceCount > 1) {
            referenceCount -= 1;
            return;
        }

        // A close with no references, such as a second close after the last one, only clamps the
        // count at zero; no disconnect is attempted.
        if(referenceCount < 1){
            referenceCount = 0;
            return;
        }
        // From here on the count is exactly 1. A leftover successful disconnect is trusted only if
        // the link is indeed down; if it is up again, a new disconnect is made.
        if (connectionState == 5) {

            if (!isReallyConnected()) {
                referenceCount = 0;
                connectionThread = null;
                return;
            }
            connectionThread = null;
            connectionState = 0;
        }
        // States that lead to a disconnect are IDLE, a running DISCONNECTING thread, and a failed
        // earlier disconnect, which is retried. CONNECTION_SUCCEEDED was already reset to IDLE
        // above.
        boolean flag3 = connectionState == IDLE
                        || connectionState == DISCONNECTING
                        || connectionState == 6 || connectionState == CONNECTION_SUCCEEDED;

        if (flag3) {
            // A disconnect thread past failsafeTimeout is killed. If the link is already down the
            // call ends with no references; otherwise a new disconnect thread starts.
            if (connectionState == DISCONNECTING) {
                if (connectionThread.getRunningTime() > failsafeTimeout) {
                    Utils.killThread(connectionThread);

                    connectionThread = null;
                    connectionState = 0;

                    if (! isReallyConnected()) {
                        referenceCount = 0;
                        return;
                    }
                }
            }

            // A disconnect still within its failsafe time is awaited rather than restarted.
            if (connectionState != DISCONNECTING) {
                connectionThread = new ConnectionThread(false);
                connectionThread.start();
            }
            connectionState = connectionThread.getConnectionState();

            // Wait for the disconnection thread, at most disconnectionTimeout in total
            while (!cancelRequested && connectionState != 5
                    && connectionState != 6 && waitTime < disconnectionTimeout) {

                // Each pass waits only for the time that is left. For example, with a 15000 ms
                // timeout, a first pass that returns after 4000 ms leaves 11000 ms for the next
                // pass.
                synchronized (stateLock) {

                    long sleepTime = System.currentTimeMillis();
                    try {
                        waitForConnectionThread(disconnectionTimeout - waitTime);
                    } catch (InterruptedException ie) {
                    }
                    // Elapsed time is measured around the wait, so waitTime grows by the real time
                    // spent, not by the requested timeout.
                    waitTime += System.currentTimeMillis() - sleepTime;
                }

                connectionState = connectionThread.getConnectionState();
                // With a nonzero control flag, only one pass is made.
                if(flag != 0) break;
            }

            // The disconnect is done: the last reference is gone and the thread's result is
            // consumed.
            if (connectionState == 5) {
                connectionThread = null;
                referenceCount = 0;
                return;
            }
            // A failed disconnect also sets the count to zero before throwing, so a later close
            // returns at once instead of retrying. The thread's exception becomes the cause.
            if (connectionState == 6) {

                Exception e = connectionThread.getException();

                connectionThread = null;
                referenceCount = 0;

                throw new ConnectionException(lookupStrings[26] + 
                        userProfile.getName(), e);
            }

            if (cancelRequested) {
                throw new OperationCancelledException(
                        lookupStrings[29] + 
                          userProfile.getName() + lookupStrings[12]);
            } else {

                // timedOut tells the disconnect thread to reopen the connection if its disconnect
                // completes later.
                timedOut = true;
                PerformanceLog.getInstance().logServerResponseTime(
                        userProfile.getMessaging().getMailbox(),
                        lookupStrings[4],
                        lookupStrings[27], new Date(
                                connectionThread.getStartTime()),
                        new Date(), lookupStrings[6]);

                throw new OperationTimedOutException(lookupStrings[29]
                        + userProfile.getName() +
                        lookupStrings[28]
                                              + waitTime + "" + disconnectionTimeout + "");
            }
        }
    }

    /**
     * Reports the logical state from the reference count alone, without asking the messaging
     * layer, so it can be true while the link is down.
     */
    public boolean isConnected()
    {
        return referenceCount != 0;
    }

    /**
     * Asks the profile's messaging object directly. Any exception is swallowed, logged only in
     * debug mode, and reported as not connected.
     */
    public boolean isReallyConnected()
    {
        boolean result = false;

        try
        {
            result = userProfile.getMessaging().isReallyConnected();
        } catch (Exception e)
        {
            if (Debug.isDebugMode(this))
            {
                Debug.debug(lookupStrings[0], e);
            }
        }

        return result;
    }

    /**
     * Waits on the state lock, which the caller holds, while the connection thread has not finished,
     * until a cancel or the timeout.
     */
    private void waitForConnectionThread(long timeout) throws InterruptedException
    {
        // Waiting is based on a deadline. Each wait is for the remaining time but at least 1 ms,
        // because wait(0) would wait with no limit. The loop re-checks after every wake-up, so a
        // spurious wake-up does not end it early.
        long end = System.currentTimeMillis() + timeout;
        // States up to DISCONNECTING count as unfinished, which includes IDLE before the thread's
        // run has started.
        while (!cancelRequested && connectionThread.getConnectionState() <= DISCONNECTING
                && System.currentTimeMillis() < end)
            stateLock.wait(Math.max(1, end - System.currentTimeMillis()));
    }

    /**
     * Locks only stateLock, not this object, so it can run while openConnection or closeConnection
     * hold the manager's monitor and wait, which releases stateLock. The notify wakes them, and
     * the flag ends their loops with OperationCancelledException. A thread that succeeds while the
     * flag is still set reverses its result.
     */
    public void cancelConnectionOperation()
    {
        synchronized (stateLock)
        {
            cancelRequested = true;
            stateLock.notifyAll();
        }
    }

    /**
     * Performs one connect or disconnect of the profile's messaging, records its progress in
     * connectionState for the waiting caller to read, and notifies stateLock when it ends. After
     * its main operation it reads the manager's cancelRequested and timedOut to decide whether to
     * reverse what it did.
     */
    private class ConnectionThread extends Thread {

        /**
         * The last exception from openMessaging or closeMessaging. Only Exceptions are stored;
         * other Throwables are logged but not kept.
         */
        private Exception exception;
        /**
         * Set at the start of run; getRunningTime and the failsafe checks measure from it.
         */
        private long startTime;
        /**
         * Written only by this thread and read by the manager; it holds the manager's state
         * constants.
         */
        private int connectionState;
        /**
         * True for a connect and false for a disconnect; fixed for the life of the thread.
         */
        private final boolean connecting;

        /**
         * A separate message table that hides the outer lookupStrings inside this class, so every
         * index used in ConnectionThread refers to this table.
         */
        private static final String [] lookupStrings = {
                "Could not disconnect the messaging of ",
                "",
                "",
                "",
                "",
                "",
                "",
                ", state ",
                "",
                ": the messaging thread failed",
                "Messaging disconnection failed",
                "Messaging connection failed",
                "",
                "",
                "Messaging disconnection",
                "",
                ": the messaging connection failed",
                "",
                "The messaging thread finished",
                "messaging connection" };

        /**
         * The thread is named from its own table. Its state is IDLE until run begins, and
         * waitForConnectionThread treats IDLE as unfinished.
         */
        public ConnectionThread(boolean connecting)
        {
            super(lookupStrings[19]);
            this.connecting = connecting;
            connectionState = IDLE;
        }

        @Override
        public void run() {
            // A nonzero value makes a connect close again right after opening, ending in
            // DISCONNECTION_SUCCEEDED. It also makes the undo of that connect reopen after
            // closing, ending in CONNECTION_SUCCEEDED.
            int flag = AbstractClient.controlFlag;

            try {
                // The busy state and the start time are set before any messaging call, so the
                // manager's failsafe checks can measure this thread's running time.
                connectionState = connecting ? CONNECTING : DISCONNECTING;
                startTime = System.currentTimeMillis();

                try {
                    if (connecting) {
                        openMessaging();
                        connectionState = CONNECTION_SUCCEEDED;
                        if (flag != 0) {
                            closeMessaging();
                            connectionState = DISCONNECTION_SUCCEEDED;
                        }
                    } else {
                        closeMessaging();
                        connectionState = DISCONNECTION_SUCCEEDED;
                    }
                } catch (Exception e) {
                    if (Debug.isDebugMode(MessagingConnectionManager.class))
                        Debug.debug(
                                lookupStrings[4]
                                        + (connecting ? lookupStrings[13]
                                                : lookupStrings[14])
                                        + lookupStrings[2], e);
                    // A failed operation records CONNECTION_FAILED or DISCONNECTION_FAILED and
                    // keeps the exception for the manager. The error log entry is written only
                    // when timedOut is set.
                    connectionState = connecting ? CONNECTION_FAILED : DISCONNECTION_FAILED;
                    exception = e;
                    if (timedOut)
                        Log.getDefaultErrorLog().log(
                                lookupStrings[12]
                                        + StandardClient.version
                                        + lookupStrings[16]
                                        + (connecting ? lookupStrings[13]
                                                : lookupStrings[14])
                                        + lookupStrings[2], e);
                } catch (Throwable throwable) {
                    // Errors other than Exception are logged unconditionally but leave
                    // connectionState as it was. A still-busy state makes the waiting caller keep
                    // waiting until its timeout.
                    if (Debug.isDebugMode(MessagingConnectionManager.class))
                        Debug.debug(
                                lookupStrings[4]
                                        + (connecting ? lookupStrings[13]
                                                : lookupStrings[14])
                                        + lookupStrings[2], throwable);
                    Log.getDefaultErrorLog().log(
                            lookupStrings[12]
                                    + StandardClient.version
                                    + lookupStrings[5]
                                    + (connecting ? lookupStrings[11]
                                            : lookupStrings[10]), throwable);
                }

                // Undo a completed operation that was cancelled or timed out in the meantime
                if ((connectionState == CONNECTION_SUCCEEDED || connectionState == DISCONNECTION_SUCCEEDED)
                        && (cancelRequested || timedOut)) {

                    // Undo step: a success the caller gave up on, by cancel or timeout, is
                    // reversed. During the undo the state shows the opposite busy value, so later
                    // callers see an operation in progress and wait for it.
                    connectionState = connecting ? DISCONNECTING : CONNECTING;
                    try {
                        if (connecting) {
                            closeMessaging();
                            connectionState = DISCONNECTION_SUCCEEDED;
                            if (flag != 0) {
                                openMessaging();
                                connectionState = CONNECTION_SUCCEEDED;
                            }
                        } else {
                            openMessaging();
                            connectionState = CONNECTION_SUCCEEDED;
                        }
                    } catch (Exception e) {
                        if (Debug.isDebugMode(MessagingConnectionManager.class))
                            Debug.debug(
                                    lookupStrings[4]
                                        + (connecting ? lookupStrings[14]
                                                    : lookupStrings[13])
                                                    + lookupStrings[9], e);
                        // If the undo fails, the state becomes the failure of the opposite
                        // operation. For example, a connect whose undo close fails ends in
                        // DISCONNECTION_FAILED.
                        connectionState = connecting ? DISCONNECTION_FAILED : CONNECTION_FAILED;
                        exception = e;
                        if (timedOut)
                            Log.getDefaultErrorLog().log(
                                    lookupStrings[12]
                                            + StandardClient.version
                                            + lookupStrings[16]
                                            + (connecting ? lookupStrings[14]
                                                    : lookupStrings[13])
                                                    + lookupStrings[9], e);
                    } catch (Throwable throwable) {
                        if (Debug.isDebugMode(MessagingConnectionManager.class))
                            Debug.debug(
                                    lookupStrings[4]
                                        + (connecting ? lookupStrings[14]
                                                    : lookupStrings[13])
                                                    + lookupStrings[9], throwable);
                        Log.getDefaultErrorLog().log(
                                lookupStrings[12] + StandardClient.version
                                        + lookupStrings[15]
                                        + (connecting ? lookupStrings[10]
                                                : lookupStrings[11]), throwable);
                    }
                }
            } catch (Throwable throwable) {
                // Last-resort catch for anything thrown from the handlers or the undo; it leaves
                // the state unchanged.
                if (Debug.isDebugMode(MessagingConnectionManager.class))
                    Debug.debug(
                            lookupStrings[8], throwable);
                Log.getDefaultErrorLog().log(
                        lookupStrings[12] + StandardClient.version
                                + lookupStrings[7]
                                + (connecting ? lookupStrings[6]
                                        : lookupStrings[3]), throwable);
            }
            if (Debug.isDebugMode(MessagingConnectionManager.class))
                Debug.debug(lookupStrings[4]
                        + (connecting ? lookupStrings[13] : lookupStrings[14])
                        + lookupStrings[1] + connectionState);
            // Wakes every caller waiting in waitForConnectionThread so they re-read
            // connectionState. It runs under stateLock because notifyAll requires holding the
            // monitor.
            synchronized (stateLock) {
                stateLock.notifyAll();
            }
        }

        /**
         * Gives the messaging object a new session ID only when it has none (a blank ID counts as
         * none), then opens it. Any exception propagates to run.
         */
        private void openMessaging() throws Exception {

            IMessaging messaging = userProfile.getMessaging();

            if (StringUtils.isBlank(messaging.getSessionID())) {
                messaging.setSessionID(Messaging.createSessionID());
            }

            if (Debug.isDebugMode(MessagingConnectionManager.class)) {
                Debug.debug(lookupStrings[18]);
            }

            messaging.openConnection();

            if (Debug.isDebugMode(MessagingConnectionManager.class)) {
                Debug.debug(lookupStrings[17]);
            }
        }

        /**
         * Closes the profile's messaging. A failure is logged with the user's name in debug mode
         * and rethrown, so that run records it.
         */
        private void closeMessaging() 
            throws Exception
        {
            try
            {
                userProfile.getMessaging().closeConnection();
            }
            catch (Exception e)
            {
                if (Debug.isDebugMode(MessagingConnectionManager.class))
                {
                    String userName = userProfile.getName();
                    Debug.debug(lookupStrings[0] + userName + "", e);
                }
                throw e;
            }
        }

        /**
         * Milliseconds since run recorded startTime. While startTime is still zero, the result
         * equals the current time in milliseconds.
         */
        public long getRunningTime()   
        {
            return System.currentTimeMillis() - startTime;
        }

        public long getStartTime()
        {
            return startTime;
        }

        public int getConnectionState()
        {
            return connectionState;
        }

        public Exception getException()
        {
            return exception;
        }

    }

    /**
     * Names a state for debug output. Both kinds of success share one name, as do both kinds of
     * failure, and values outside 0 to 6 get the unknown name.
     */
    private static String stateName(int connectionStatus)
    {
        switch (connectionStatus)
        {

        case IDLE:
            return lookupStrings[21];

        case CONNECTING:
            return lookupStrings[23];

        case DISCONNECTING:
            return lookupStrings[20];

        case CONNECTION_SUCCEEDED:
            return lookupStrings[22];

        case CONNECTION_FAILED:
            return lookupStrings[19];

        case DISCONNECTION_SUCCEEDED:
            return lookupStrings[22];

        case DISCONNECTION_FAILED:
            return lookupStrings[19];

        default:
            return lookupStrings[18];

        }
    }

    /**
     * @return the configuration
     */
    public IConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * @param configuration the configuration to set
     */
    public void setConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * @return the failsafeTimeout
     */
    public static long getFailsafeTimeout() {
        return failsafeTimeout;
    }

    /**
     * @param failsafeTimeout the failsafeTimeout to set
     */
    public static void setFailsafeTimeout(long failsafeTimeout) {
        // The timeouts are static, so this setter changes the value for every manager.
        // loadSettings replaces it with the profile setting whenever the system profile changes,
        // passing the current value as the default.
        MessagingConnectionManager.failsafeTimeout = failsafeTimeout;
    }

    /**
     * @return the connectionTimeout
     */
    public static long getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * @param connectionTimeout the connectionTimeout to set
     */
    public static void setConnectionTimeout(long connectionTimeout) {
        // Shared by all managers; it bounds each wait in openConnection, both for a pending
        // disconnect and for the connect itself.
        MessagingConnectionManager.connectionTimeout = connectionTimeout;
    }

    /**
     * @return the disconnectionTimeout
     */
    public static long getDisconnectionTimeout() {
        return disconnectionTimeout;
    }

    /**
     * @param disconnectionTimeout the disconnectionTimeout to set
     */
    public static void setDisconnectionTimeout(long disconnectionTimeout) {
        // Shared by all managers; it bounds the wait for a pending connect in closeConnection and
        // the total time of the disconnect wait loop.
        MessagingConnectionManager.disconnectionTimeout = disconnectionTimeout;
    }
}
