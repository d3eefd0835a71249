/*
 * Opens a messaging connection for each active user profile whose isGcsConnected check passes, and
 * reports progress through the user interface, the event log and the error log. With no active
 * profiles it shows a notice, sets state 1 and returns. Otherwise it selects the current server
 * URL set first; if that fails the task ends in state 2 with a critical error. In the loop, a
 * failed open is logged and any half-open messaging connection is closed. The outcome flags then
 * choose the final state, and the server URL set is released at the end only if it was set.
 */
package nz.co.aldazo.hms2.client.task;

import java.text.MessageFormat;

import nz.co.aldazo.hms2.ServerUrlManager;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.standard.StandardClient;
import nz.co.aldazo.hms2.exception.ConnectionException;

public class OpenMessagingConnectionTask extends AbstractTask {
    /**
     * Messages are looked up by index, and several entries repeat the same text, so any change to
     * this array must be checked against each index used below.
     */
    private static final String[] strings;

    static {
        strings = new String[] {
            "messaging",
            "Messaging",
            "Client",
            "HMS {0}: could not close the messaging connection of {1}",
            "Some messaging connections could not be opened",
            "connect",
            "The messaging connection could not be opened",
            "Opening the messaging connections",
            "could not open the messaging connections",
            "The messaging connections are open",
            "HMS {0}: could not open the messaging connection of {1}",
            "Client",
            "Opening the messaging connections",
            "No messaging connection is open",
            "open messaging connection",
            "HMS " };
    }

    @Override
    public void perform() {

        // The shared flag is read once, here; when it is non-zero the profile loop breaks after
        // its first profile.
        int flag = ProcessTaskBase.sharedFlag;
        // Guards the final unset, so it runs only after setCurrentServerUrlSet succeeded.
        boolean setUsed = false;
        setCancelled(false);
        setState(0);

        UserProfile[] up_list = getActiveUserProfiles();
        // No active profiles is not an error: the task ends in state 1 without showing a task
        // entry or selecting a server URL set.
        if (up_list.length == 0) {
            userInterface.showText(strings[7]);
            getConfiguration().getEventLog().log(strings[12]);
            setState(1);
            return;
        }
        
        long timeStart = System.currentTimeMillis();
        String task = strings[14];
        int displayNumber = userInterface.showTask(task);
        
        try {
            // This is selected before any profile is touched. On failure setUsed stays false, so
            // nothing is unset at the end, because this early return skips that code.
            ServerUrlManager.setCurrentServerUrlSet();
            setUsed = true;
        } catch (ConnectionException e) {
            getConfiguration().getErrorLog().log(strings[15] + StandardClient.version + strings[8], e);
            setState(2);
            criticalErrorOccurred = true;
            userInterface.updateTask(displayNumber, false);
            userInterface.showWarning(strings[6]);
            logEventStatus(timeStart, strings[11], task, strings[5]);
            return;
        }
        
        // any becomes true once a profile opens without an exception, and error becomes true once
        // any profile throws. For example, with three connected profiles where one fails, both are
        // true: the state is 2, a warning is shown and the task entry is still marked successful.
        boolean any = false;
        boolean error = false;

        for (int i = 0, fencePost = up_list.length; i < fencePost; i++) {

            UserProfile up = up_list[i];
            try {
                // Profiles that are not GCS-connected are skipped and count as neither success nor
                // failure; if every profile is skipped, any stays false and the task ends as
                // failed.
                if (getConnectionManager().isGcsConnected(up)) {
                    getConnectionManager().openMessagingConnection(up);
                    any = true;
                }
            } catch (Exception e) {
                error = true;
                getConfiguration().getErrorLog().log(
                    MessageFormat.format(strings[10],
                        StandardClient.version,up.getName()), e);
                // The close is attempted only if the failed open left messaging connected; a
                // failed close is logged and the loop goes on to the next profile.
                if (getConnectionManager().isMessagingConnected(up)) {
                    try {
                    	getConnectionManager().closeMessagingConnection(up);
                    } catch (Exception e2) {
                        getConfiguration().getErrorLog().log(
                            MessageFormat.format(strings[3],
                                StandardClient.version, up.getName()), e2);
                    }
                }
            }
            if (flag != 0) {
                break;
            }
        }
        if(any) {
            if(error) {
                setState(2);
                getConfiguration().getEventLog().log(strings[9]);
                userInterface.showIndentedWarning(strings[13]);
                if(flag != 0) {
                    setState(1);
                }
            } else {
                setState(1);
            }
            logEventStatus(timeStart, strings[2], task, strings[0]);
            userInterface.updateTask(displayNumber, true);
        }
        // When no profile opened a connection, the task is reported as failed and marked as a
        // critical error.
        if (!any || flag != 0) {
            setState(2);
            criticalErrorOccurred = true;
            logEventStatus(timeStart, strings[1], task, strings[5]);
            userInterface.updateTask(displayNumber, false);
            userInterface.showWarning(strings[4]);
        }
        if (setUsed) {
            ServerUrlManager.unsetCurrentServerUrlSet();
        }
    }
}
