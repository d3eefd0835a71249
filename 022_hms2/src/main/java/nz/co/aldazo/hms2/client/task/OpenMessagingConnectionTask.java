package nz.co.aldazo.hms2.client.task;

import java.text.MessageFormat;

import nz.co.aldazo.hms2.ServerUrlManager;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.standard.StandardClient;
import nz.co.aldazo.hms2.exception.ConnectionException;

public class OpenMessagingConnectionTask extends AbstractTask {
    private static final String[] strings;

    // Builds the string table, decoding each entry with a rotating XOR key.
    static {
        String[] decoded = new String[16];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int next = -1;
        outer: while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int mode;
            if (length <= 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            while (true) {
                if (mode == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 75;
                                break;
                            case 1:
                                key = 91;
                                break;
                            case 2:
                                key = 30;
                                break;
                            case 3:
                                key = 113;
                                break;
                            default:
                                key = 80;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    mode = 1;
                    continue;
                }
                if (limit <= pos) {
                    String value = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue outer;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue outer;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue outer;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            next = 4;
                            continue outer;
                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            next = 5;
                            continue outer;
                        case 5:
                            target[index] = value;
                            target = decoded;
                            index = 7;
                            encoded = "";
                            next = 6;
                            continue outer;
                        case 6:
                            target[index] = value;
                            target = decoded;
                            index = 8;
                            encoded = "";
                            next = 7;
                            continue outer;
                        case 7:
                            target[index] = value;
                            target = decoded;
                            index = 9;
                            encoded = "";
                            next = 8;
                            continue outer;
                        case 8:
                            target[index] = value;
                            target = decoded;
                            index = 10;
                            encoded = "";
                            next = 9;
                            continue outer;
                        case 9:
                            target[index] = value;
                            target = decoded;
                            index = 11;
                            encoded = "";
                            next = 10;
                            continue outer;
                        case 10:
                            target[index] = value;
                            target = decoded;
                            index = 12;
                            encoded = "";
                            next = 11;
                            continue outer;
                        case 11:
                            target[index] = value;
                            target = decoded;
                            index = 13;
                            encoded = "";
                            next = 12;
                            continue outer;
                        case 12:
                            target[index] = value;
                            target = decoded;
                            index = 14;
                            encoded = "";
                            next = 13;
                            continue outer;
                        case 13:
                            target[index] = value;
                            target = decoded;
                            index = 15;
                            encoded = "";
                            next = 14;
                            continue outer;
                        case 14:
                            target[index] = value;
                            strings = decoded;
                            break outer;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue outer;
                    }
                }
                mode = 0;
            }
        }
    }

    @Override
    public void perform() {

        int flag = ProcessTaskBase.sharedFlag;
        boolean setUsed = false;
        setCancelled(false);
        setState(0);

        UserProfile[] up_list = getActiveUserProfiles();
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
        
        boolean any = false;
        boolean error = false;

        for (int i = 0, fencePost = up_list.length; i < fencePost; i++) {

            UserProfile up = up_list[i];
            try {
                if (getConnectionManager().isGcsConnected(up)) {
                    getConnectionManager().openMessagingConnection(up);
                    any = true;
                }
            } catch (Exception e) {
                error = true;
                getConfiguration().getErrorLog().log(
                    MessageFormat.format(strings[10],
                        StandardClient.version,up.getName()), e);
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
