/*
 * Migrates each connected user's account on the GPS server and applies the profile changes the
 * server returns. perform sets the current server URL set, checks that at least one active profile
 * has a GCS connection, and then calls migrateAccounts. For each connected profile,
 * migrateAccounts opens a GpsConnectionClientWrapper and asks whether migration is required. If it
 * is, migrateAccount runs four steps: the GCS start notification, the GPS migration,
 * updateProfiles and the acknowledgement. Each outcome is recorded in accountStatuses. After a
 * pass that migrated or failed, the GCS connections are closed with a matching status, the
 * profiles are reloaded and reconnected, and another pass runs until one changes nothing or fails.
 * The shared flags hadError, anyConnected and restartRequested decide the final state and messages
 * in perform's finally block.
 */
package nz.co.aldazo.hms2.client.task;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import net.zalnoren.common.lang.exception.ExceptionUtils;
import net.zalnoren.profile.client.OpenConnectionException;
import net.zalnoren.profile.exception.ErrorCodeBasedException;
import net.zalnoren.profile.exception.GpsServerRequestException;
import net.zalnoren.profile.model.ConnectivityProfileItem;
import net.zalnoren.profile.model.ProfileItem;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.ServerUrlManager;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.standard.StandardClient;
import nz.co.aldazo.hms2.client.update.UpdateManager;
import nz.co.aldazo.hms2.connection.global.ConnectionClient;
import nz.co.aldazo.hms2.connection.global.GpsConnectionClientWrapper;
import nz.co.aldazo.hms2.connection.global.request.ConnectionStatusType;
import nz.co.aldazo.hms2.exception.ConnectionException;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NoHttpResponseException;
import org.apache.commons.lang.StringUtils;

/**
 * The state, cancel flag, criticalErrorOccurred, user interface, configuration and connection
 * manager used below all come from AbstractTask.
 */
public class MigrationTask extends AbstractTask {

    /**
     * The four status strings here are the only values put into accountStatuses; they and
     * migrationFlagKey are assigned in the static block at the end of the class.
     */
    private static final String migrationCompletedStatus;

    private static final String migrationNotRequiredStatus;

    private static final String connectionFailedStatus;

    private static final String migrationFailedStatus;

    /**
     * A system-profile item with this key and the value "true" asks for a restart and is not
     * stored as a setting.
     */
    private static final String migrationFlagKey;

    /**
     * Maps each UserProfile handled in the current pass to one status string. It is cleared at the
     * start of every migrateAccounts pass and read in that method's finally block to pick each
     * close status. Profiles that are skipped, or not reached after a cancel, have no entry.
     */
    private final Map accountStatuses = new Hashtable();

    /**
     * True once any account in the current pass migrated successfully; reset at the start of each
     * pass, and with hadError it decides whether connections are closed, reloaded and reopened.
     */
    private boolean migratedAny = false;

    /**
     * When this stays false, no migration is attempted and perform ends with the no-connection
     * warning.
     */
    private boolean anyConnected = false;

    /**
     * Set by any per-account failure, a failed reconnection or a failed server URL setup; when
     * true it blocks the next recursive pass and makes perform report failure.
     */
    private boolean hadError = false;

    /**
     * Set by updateProfiles on the restart flag item; it has effect only through
     * isRestartHmsService, which also needs a system property.
     */
    private boolean restartRequested = false;

    /**
     * perform sets the inherited flag true only when no active profile is connected.
     */
    public MigrationTask() {
        this.criticalErrorOccurred = false;
    }

    /**
     * Checks run in a fixed order: profiles present, server URL set, any connection, then
     * migration. Every path that gets past the URL setup ends in the finally block with a state
     * and task result.
     */
    @Override
    public void perform() {
        setCancelled(false);
        setState(0);
        getConfiguration().getEventLog().log(messages[5]);

        UserProfile[] userProfiles = getActiveUserProfiles();
        // With no active profiles, the run ends successfully with a notice, before any server URL
        // is set or task entry shown.
        if(userProfiles.length == 0) {
            userInterface.showText(messages[7]);
            getConfiguration().getEventLog().log(messages[16]);
            setState(1);
            criticalErrorOccurred = false;
            hadError = false;
            return;
        }

        boolean gpsUriSet = false;
        // migrateAccounts builds each GPS client from ServerUrlManager.getGpsUriStr(), so this set
        // must succeed first; on failure the run ends as failed without a task entry.
        try {
            ServerUrlManager.setCurrentServerUrlSet();
            gpsUriSet = true;
        } catch(ConnectionException connEx) {
            getConfiguration().getErrorLog().log(messages[17] + StandardClient.version + messages[12], connEx);
            setState(2);
            criticalErrorOccurred = false;
            hadError = true;
            return;
        }
        // Announce task
        int taskId = userInterface.showTask(messages[13]);
        try {

            // Stops at the first connected profile; migrateAccounts repeats the check for each
            // profile.
            for(int i = 0; i < userProfiles.length; i++) {
                if(getConnectionManager().isGcsConnected(userProfiles[i])) {
                    anyConnected = true;
                    break;
                }
            }

            // Migrate the accounts
            if(anyConnected) {
                migrateAccounts(userProfiles);
            }

        } finally {
            // Unsets only after a successful set, and does so even if migrateAccounts throws.
            if(gpsUriSet) {
                ServerUrlManager.unsetCurrentServerUrlSet();
            }
            // Branch order sets priority: an error outranks a cancellation, which outranks a
            // missing connection. For example, a cancelled run in which one account had already
            // failed ends with the failed warning.
            if(hadError) {
                setState(2);
                getConfiguration().getEventLog().log(messages[15]);
                userInterface.updateTask(taskId, false);
                userInterface.showWarning(messages[9]);
            } else if(isCancelled()) {
                setState(3);
                getConfiguration().getEventLog().log(messages[19]);
                userInterface.updateTask(taskId, false);
                userInterface.showWarning(messages[6]);
            } else if(!anyConnected) {
                // This is the only path here that sets criticalErrorOccurred to true.
                setState(2);
                criticalErrorOccurred = true;
                getConfiguration().getEventLog().log(messages[11]);
                userInterface.updateTask(taskId, false);
                userInterface.showWarning(messages[14]);
            } else if(this.isRestartHmsService() == true) {
                setState(1);
                getConfiguration().getEventLog().log(messages[18]);
                userInterface.updateTask(taskId, true);
                System.out.println(messages[10]);
            } else {
                setState(1);
                getConfiguration().getEventLog().log(messages[8]);
                userInterface.updateTask(taskId, true);
            }
        }
    }

    /**
     * One pass over the given profiles; the finally block may start another pass on the reloaded
     * profiles.
     */
    protected void migrateAccounts(UserProfile[] userProfiles) {

        migratedAny = false;

        accountStatuses.clear();

        // Check each connected user profile for a required migration
        try {
            for(int i = 0; i < userProfiles.length; i++) {
                // Returning here still runs the outer finally, so accounts already migrated in
                // this pass get their connections closed and reopened.
                if(isCancelled()) {
                    return;
                }

                // Unconnected profiles are neither asked about migration nor given a status, and
                // they are not closed below.
                if(!getConnectionManager().isGcsConnected(userProfiles[i])) {
                    continue;
                }

                GpsConnectionClientWrapper client = null;
                try {
                    // Each profile gets its own client on the current GPS URI, which the inner
                    // finally closes whatever happens.
                    client = new GpsConnectionClientWrapper(userProfiles[i], ServerUrlManager.getGpsUriStr());
                    client.openConnection();
                    // Try to update the account
                    if(client.isMigrationRequired(userProfiles[i].getMessaging().getMailbox(), SystemProfile.getProductFullVersion())) {

                        // migrateAccount reports step failures by returning false rather than
                        // throwing, so those failures are marked here and not in the catch blocks.
                        if(!migrateAccount(userProfiles[i], client)) {
                            markMigrationFailed(userProfiles[i]);
                            hadError = true;
                        } else {
                            migratedAny = true;
                            markMigrationCompleted(userProfiles[i]);
                        }
                    } else {
                        markMigrationNotRequired(userProfiles[i]);
                    }

                } catch(OpenConnectionException ex) {
                    // This catch is the only one that marks a connection failure; the others mark
                    // a migration failure. Both statuses lead to a MIGRATION_FAILED close later.
                    hadError = true;
                    criticalErrorOccurred = false;
                    markConnectionFailed(userProfiles[i]);
                    getConfiguration().getErrorLog().log(
                        MessageFormat.format(messages[1], StandardClient.version, userProfiles[i].getName()), ex);

                } catch(GpsServerRequestException ex) {
                    hadError = true;
                    String exMessage = ex.getMessage();
                    String httpErrorCode503Str = String.valueOf(HttpStatus.SC_SERVICE_UNAVAILABLE);
                    String httpErrorCode500Str = String.valueOf(HttpStatus.SC_INTERNAL_SERVER_ERROR);
                    // Status codes are matched as substrings of the message, so a message
                    // containing "503" or "500" counts, as does an unknown-host or no-response
                    // cause. Both branches leave criticalErrorOccurred false, so the reload step
                    // below still runs.
                    boolean is503Error = exMessage.indexOf(httpErrorCode503Str) != -1 || exMessage.indexOf(httpErrorCode500Str) != -1;
                    if(is503Error || ex.getCause() instanceof UnknownHostException || ex.getCause() instanceof NoHttpResponseException) {
                        criticalErrorOccurred = false;
                    } else {
                        criticalErrorOccurred = false;
                    }
                    markMigrationFailed(userProfiles[i]);
                    getConfiguration().getErrorLog().log(
                        MessageFormat.format(messages[2], StandardClient.version, userProfiles[i].getName()), ex);

                } catch(ErrorCodeBasedException ex) {
                    hadError = true;
                    criticalErrorOccurred = false;
                    markMigrationFailed(userProfiles[i]);
                    getConfiguration().getErrorLog().log(
                        MessageFormat.format(messages[2], StandardClient.version, userProfiles[i].getName()), ex);
                } catch(Throwable ex) {
                    // Catches everything else, so one account's failure never stops the loop over
                    // the remaining profiles.
                    hadError = true;
                    criticalErrorOccurred = false;
                    markMigrationFailed(userProfiles[i]);
                    getConfiguration().getErrorLog().log(
                        MessageFormat.format(messages[3], StandardClient.version, userProfiles[i].getName()), ex);
                } finally {
                    if(client != null) {
                        client.closeConnection();
                    }
                }
            }

        } finally {
            // Runs even after a cancel return. When a pass neither migrated nor failed, nothing is
            // closed or reloaded, and that is what ends the recursion.
            if(migratedAny || hadError) {
                for(int i = 0; i < userProfiles.length; i++) {
                    if(getConnectionManager().isGcsConnected(userProfiles[i])) {
                        // The close status follows the profile's entry: completed gives
                        // MIGRATION_COMPLETED, either failure gives MIGRATION_FAILED, and not
                        // required or no entry gives CONVERSATION_COMPLETE.
                        if(isMigrationCompleted(userProfiles[i])) {
                            getConnectionManager().closeGcsConnectionQuietly(userProfiles[i], ConnectionStatusType.MIGRATION_COMPLETED);
                        } else if(isMigrationFailed(userProfiles[i])) {
                            getConnectionManager().closeGcsConnectionQuietly(userProfiles[i], ConnectionStatusType.MIGRATION_FAILED);
                        } else if(isConnectionFailed(userProfiles[i])) {
                            getConnectionManager().closeGcsConnectionQuietly(userProfiles[i], ConnectionStatusType.MIGRATION_FAILED);
                        } else {
                            getConnectionManager().closeGcsConnectionQuietly(userProfiles[i], ConnectionStatusType.CONVERSATION_COMPLETE);
                        }
                    }
                }
                // Reloading picks up the settings that updateProfiles wrote; then every reloaded
                // active profile is reconnected, not only the profiles that were connected before.
                if(criticalErrorOccurred == false) {
                    reloadSystemProfiles();
                    UserProfile[] reloadedUserProfiles = getActiveUserProfiles();
                    for(int i = 0; i < reloadedUserProfiles.length; i++) {
                        try {
                            getConnectionManager().openGcsConnection(reloadedUserProfiles[i]);
                        } catch(ConnectionException e) {
                            getConfiguration().getErrorLog().log(
                                MessageFormat.format(messages[0], StandardClient.version, reloadedUserProfiles[i].getName()), e);
                            // A failed reconnection is closed with CALLED_FAILED and sets
                            // hadError, which blocks the next pass while the loop still tries the
                            // remaining profiles.
                            getConnectionManager().closeGcsConnectionQuietly(reloadedUserProfiles[i], ConnectionStatusType.CALLED_FAILED);
                            hadError = true;
                            continue;
                        }
                    }
                    // Example: A migrates and B needs none. Pass one closes A with
                    // MIGRATION_COMPLETED and B with CONVERSATION_COMPLETE, reloads, reconnects
                    // both and starts pass two. If the GPS then reports no migration for either,
                    // migratedAny and hadError stay false and the chain stops. Nothing in
                    // migrateAccounts resets hadError, so any error in any pass stops it.
                    if(!hadError) {
                        migrateAccounts(reloadedUserProfiles);
                    }
                }
            }
        }
    }

    /**
     * Empties the "profiles.reload" setting and rebuilds the update message specs, then replaces
     * the active profiles so that getActiveUserProfiles returns the configuration's current list.
     */
    protected void reloadSystemProfiles() {
        getConfiguration().setSystemProfileSetting(messages[21], "");
        UpdateManager.createClientUpdateMessageSpecs();
        setActiveUserProfiles(getConfiguration().getActiveUserProfiles());
    }

    /**
     * Runs four steps in order and returns false at the first one that fails, after logging it; it
     * returns true only when all four succeed. No exception escapes this method.
     */
    protected boolean migrateAccount(UserProfile userProfile, GpsConnectionClientWrapper client) {

        ConnectionClient connectionClient = getConnectionManager().getConnectionClient(userProfile);
        // startTime and userString feed every logEventStatus call, whichever step ends the
        // migration; the step label passed differs per exit.
        long startTime = System.currentTimeMillis();
        String userString = MessageFormat.format(messages[26], userProfile.getName());

        try {
            // The GCS is notified before the GPS is asked to migrate; if this fails, the GPS is
            // never contacted and gets no error report.
            connectionClient.sendMigrationStartNotification(userProfile);
        } catch(Throwable stopEx) {
            getConfiguration().getErrorLog().log(
                MessageFormat.format(messages[25], StandardClient.version, userProfile.getName()), stopEx);
            logEventStatus(startTime, messages[22], userString, messages[29]);
            return false;
        }

        Collection updates = null;
        try {
            // Sends mailbox, password and product version; the returned collection holds this
            // account's profile items.
            updates =
                client.migrateEdiAccount(userProfile.getMessaging().getMailbox(), userProfile.getMessaging().getPassword(), SystemProfile
                .getProductFullVersion());
        } catch(Throwable ex) {
            getConfiguration().getErrorLog().log(
                MessageFormat.format(messages[24], StandardClient.version, userProfile.getName()), ex);
            // After a failed migrate or update step, the GPS still receives an acknowledgement
            // carrying the error text; if that report fails, it is only logged.
            reportMigrationError(userProfile, client, "", ex);
            logEventStatus(startTime, messages[31], userString, messages[29]);
            return false;
        }

        try {
            // A null or empty result is not a failure: it is logged, and the account is still
            // acknowledged and counts as migrated.
            if(updates != null && !updates.isEmpty()) {
                updateProfiles(userProfile, updates);
            } else {
                getConfiguration().getErrorLog().log(messages[33]);
            }
        } catch(Throwable ex) {
            getConfiguration().getErrorLog().log(
                MessageFormat.format(messages[34], StandardClient.version, userProfile.getName()), ex);
            reportMigrationError(userProfile, client, "", ex);
            logEventStatus(startTime, messages[28], userString, messages[29]);
            return false;
        }

        // tells the GPS we are done with this conversation
        try {
            // Unlike reportMigrationError, passes an empty error code and no message text.
            client.acknowledgeMigration(userProfile.getMessaging().getMailbox(), "", null);
        } catch(Throwable ex) {
            getConfiguration().getErrorLog().log(
                MessageFormat.format(messages[30], StandardClient.version, userProfile.getName()), ex);
            logEventStatus(startTime, messages[32], userString, messages[29]);
            return false;
        }
        logEventStatus(startTime, messages[23], userString, messages[27]);
        return true;
    }

    /**
     * Sends the error code and all messages of the exception chain as the acknowledgement. It
     * swallows its own failure so the caller can still log the step and return false.
     */
    private void reportMigrationError(UserProfile userProfile, GpsConnectionClientWrapper client, String errorCode, Throwable ex) {
        try {
            client.acknowledgeMigration(userProfile.getMessaging().getMailbox(), errorCode, ExceptionUtils.getAllMessages(ex));
        } catch(Throwable e) {
            getConfiguration().getErrorLog().log(
                MessageFormat.format(messages[4], StandardClient.version), ex);
        }
    }

    /**
     * Writes GPS items to three stores: the system profile, the extra properties file named by the
     * "profile.extra.file" setting, and the user profile. An IOException from loading or storing
     * reaches migrateAccount, which treats it as a failed update step.
     */
    protected void updateProfiles(UserProfile userProfile, Collection updates) throws IOException {
        Properties systemProfile = new Properties();
        File systemProfileFile = FileUtils.getFixedPath(SystemProfile.getProfileSetting(messages[38]));
        PropertiesUtils.loadProfile(systemProfile, systemProfileFile);

        boolean userProfileDirty = false;
        // Connectivity items are applied only when their connect type matches this setting,
        // ignoring case; commons-lang treats two nulls as equal here.
        String connectType = SystemProfile.getProfileSetting(messages[36]);
        Iterator updateItr = updates.iterator();
        while(updateItr.hasNext()) {
            ProfileItem updateItem = (ProfileItem)updateItr.next();

            if(updateItem instanceof ConnectivityProfileItem) {
                ConnectivityProfileItem connProfileUpdateItem = (ConnectivityProfileItem)updateItem;
                if(!StringUtils.equalsIgnoreCase(connectType, connProfileUpdateItem.getConnectType())) {
                    // The current connection type does not match, do NOT update any properties
                    continue;
                }
            }

            // Profile types are compared case-sensitively; a later item with the same key
            // overwrites an earlier one.
            if("SystemProfile".equals(updateItem.getProfileType())) {
                // The key "hms.restart" with the value "true", in any case, only sets
                // restartRequested; the same key with any other value is stored as an ordinary
                // setting.
                if(migrationFlagKey.equalsIgnoreCase(updateItem.getKey())
                    && messages[37].equalsIgnoreCase(updateItem.getValue())) {
                    restartRequested = true;
                } else {
                    SystemProfile.setProfileSetting(updateItem.getKey(), updateItem.getValue());
                }
            } else if("ExtraProfile".equals(updateItem.getProfileType())) {
                systemProfile.setProperty(updateItem.getKey(), updateItem.getValue());
            } else if("UserProfile".equals(updateItem.getProfileType())) {
                userProfile.setProfileSetting(updateItem.getKey(), updateItem.getValue());
                userProfileDirty = true;
            } else if(Debug.isDebugMode(getClass())) {
                Debug.debug(MessageFormat.format(messages[35], updateItem.toString()));
            }
        }

        // The extra file and the system profile are written even when no item changed them; the
        // user profile is written only after a UserProfile item.
        PropertiesUtils.storeProfile(systemProfile, systemProfileFile, true, false);
        if(userProfileDirty) {
            userProfile.store();
        }
        SystemProfile.store();
    }

    /**
     * Each mark replaces the profile's earlier status, so the last outcome recorded in a pass
     * wins.
     */
    private void markMigrationFailed(UserProfile userProfile) {
        accountStatuses.put(userProfile, migrationFailedStatus);
    }

    private void markConnectionFailed(UserProfile userProfile) {
        accountStatuses.put(userProfile, connectionFailedStatus);
    }

    private void markMigrationCompleted(UserProfile userProfile) {
        accountStatuses.put(userProfile, migrationCompletedStatus);
    }

    private void markMigrationNotRequired(UserProfile userProfile) {
        accountStatuses.put(userProfile, migrationNotRequiredStatus);
    }

    /**
     * Compares the profile's stored status with the constant, ignoring case.
     */
    private boolean isMigrationCompleted(UserProfile userProfile) {
        return net.zalnoren.common.lang.StringUtils.equalsIgnoreCase(migrationCompletedStatus, (String)accountStatuses.get(userProfile));
    }

    private boolean isMigrationFailed(UserProfile userProfile) {
        return net.zalnoren.common.lang.StringUtils.equalsIgnoreCase(migrationFailedStatus, (String)accountStatuses.get(userProfile));
    }

    private boolean isConnectionFailed(UserProfile userProfile) {
        return net.zalnoren.common.lang.StringUtils.equalsIgnoreCase(connectionFailedStatus, (String)accountStatuses.get(userProfile));
    }

    /**
     * Gives other classes the connection-failed status string.
     */
    public static String getMigrationStatusConnectionFailed() {
        return connectionFailedStatus;
    }

    /**
     * True only when some update carried the restart flag and the JVM system property
     * "hms.restart.enabled" is "true"; Boolean.getBoolean ignores case, and either condition alone
     * gives false.
     */
    public boolean isRestartHmsService() {
        if(restartRequested && Boolean.getBoolean(messages[20])) { return true; }
        return false;
    }

    /**
     * Holds all texts, setting keys and step labels, looked up by index. The static block fills
     * it, and Java runs that block after this initializer because it comes later in the source.
     */
    private static final String[] messages = new String[39];

    static {
        migrationCompletedStatus = "MIGRATION_COMPLETED";
        migrationNotRequiredStatus = "MIGRATION_NOT_REQUIRED";
        connectionFailedStatus = "CONNECTION_FAILED";
        migrationFailedStatus = "MIGRATION_FAILED";
        migrationFlagKey = "hms.restart";
        String[] texts = {
            "HMS {0}: could not migrate the profile {1}",
            "HMS {0}: could not connect to the GPS for {1}",
            "HMS {0}: the GPS refused the migration of {1}",
            "HMS {0}: the migration of {1} failed",
            "HMS {0}: could not report the migration error",
            "Migration started",
            "The migration was cancelled",
            "No user is logged on",
            "Migration finished",
            "The migration failed",
            "The HMS service restarts after the migration",
            "No GCS connection for the migration",
            "could not find the GPS",
            "Migrating the profiles",
            "No GCS connection for the migration",
            "The migration failed",
            "No user is logged on",
            "HMS ",
            "Migration finished; the HMS service restarts",
            "The migration was cancelled",
            "hms.restart.enabled",
            "profiles.reload",
            "GCS",
            "GPS",
            "HMS {0}: the GPS could not migrate {1}",
            "HMS {0}: could not tell the GCS that {1} migrates",
            "profile {0}",
            "migrate",
            "update profiles",
            "migration",
            "HMS {0}: could not acknowledge the migration of {1}",
            "migrate",
            "acknowledge",
            "The GPS returned no profile items",
            "HMS {0}: could not apply the profile items of {1}",
            "Unknown profile item {0}",
            "connect.type",
            "true",
            "profile.extra.file" };
        // Copies exactly messages.length entries, 39, so texts needs at least that many or class
        // initialization fails with an ArrayIndexOutOfBoundsException; every index used above
        // depends on this order.
        System.arraycopy(texts, 0, messages, 0, messages.length);
    }
}
