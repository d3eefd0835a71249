package nz.co.aldazo.hms2.client.update;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import nz.co.aldazo.hms2.Environment;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.client.update.command.Command;
import nz.co.aldazo.hms2.client.update.command.CommandFactory;
import nz.co.aldazo.hms2.exception.CommandException;
import nz.co.aldazo.hms2.exception.UpdateException;

/**
 * A class to handle storage and retrieval of updates from a file.
 */
class UpdateSummary {
    private static File summaryFile;
    private static List<UpdateStatus> statuses;

    protected static UpdateStatus getUpdateStatus(String version) {
        for (UpdateStatus status : statuses) {
            if (status.getVersion().equalsIgnoreCase(version)) return status;
        }
        return null;
    }

    protected static void add(UpdateStatus status) {
        if (status.getStatus() < 1) {
            throw new IllegalStateException(UpdateSummary.strings[0]);
        }
        statuses.add(status);
    }

    protected static boolean update(String version, int status) {
        for (UpdateStatus st : statuses) {
            if (st.getVersion().equalsIgnoreCase(version)) {
                st.setStatus(status);
                return true;
            }
        }
        return false;
    }

    protected static void store() {
        try {
            Properties props = new Properties();

            props.setProperty(UpdateSummary.strings[19], "" + statuses.size());

            int i = 0;
            for (UpdateStatus status : statuses) {
                props.setProperty(UpdateSummary.strings[13] + i, status.getMessageID());
                props.setProperty(UpdateSummary.strings[7] + i, status.getMailbox());
                props.setProperty(UpdateSummary.strings[2] + i, status.getSender());
                props.setProperty(UpdateSummary.strings[1] + i, "" + status.getStatus());
                props.setProperty(UpdateSummary.strings[6] + i, status.getType());
                props.setProperty(UpdateSummary.strings[18] + i, status.getVersion());

                if (status.getType().equalsIgnoreCase(UpdateSummary.strings[10])) {
                    props.setProperty(UpdateSummary.strings[20] + i, status.getPreviousVersion());
                }

                props.setProperty(UpdateSummary.strings[16] + i, "" +
                        status.getBytesDownloaded());
                props.setProperty(UpdateSummary.strings[21] + i, "" +
                        status.getTotalBytes());

                props.setProperty(UpdateSummary.strings[22] + i, "" +
                        status.getDownloadTryNum());

                props.setProperty(UpdateSummary.strings[3] + i, status.getUrlDirectory());

                // urls

                String urls = "";
                List urlList = status.getUrlList();

                for (int j = 0; j < urlList.size(); j++) {
                    URL u = (URL) urlList.get(j);

                    if (j == 0) urls = u.toString();
                    else urls += "" + u.toString();
                }

                props.setProperty(UpdateSummary.strings[23] + i, urls);

                // Urls to download
                String urlsToDownload = "";
                List urlToDownloadList = status.getUrlToDownloadList();

                for (int j = 0; j < urlToDownloadList.size(); j++) {
                    URL u = (URL) urlToDownloadList.get(j);

                    if (j == 0) urlsToDownload = u.toString();
                    else urlsToDownload += "" + u.toString();
                }

                props.setProperty(UpdateSummary.strings[14] + i, urlsToDownload);

                String commandList = "";
                List commands = status.getCommandList();

                for (int j = 0; j < commands.size(); j++) {
                    Command c = (Command) commands.get(j);

                    if (j == 0) commandList = c.getCommandLine();
                    else commandList += "" + c.getCommandLine();
                }

                props.setProperty(UpdateSummary.strings[9] + i, commandList);

                // Commands to execute
                String commandsToExecute = "";
                List commandToExecuteList = status.getCommandToExecuteList();

                for (int j = 0; j < commandToExecuteList.size(); j++) {
                    Command c = (Command) commandToExecuteList.get(j);

                    if (j == 0) commandsToExecute = c.getCommandLine();
                    else commandsToExecute += "" + c.getCommandLine();
                }

                props.setProperty(UpdateSummary.strings[12] + i, commandsToExecute);

                String errors = "";
                List errorsList = status.getErrorList();

                for (int j = 0; j < errorsList.size(); j++) {
                    String e = (String) errorsList.get(j);

                    if (j == 0) errors = e;
                    else errors += "" + e;
                }

                props.setProperty(UpdateSummary.strings[4] + i, errors);

                // update file urls

                String updateFileUrls = "";
                List updateFileUrlsList = status.getUpdateFileUrlList();

                for (int j = 0; j < updateFileUrlsList.size(); j++) {
                    URL u = (URL) updateFileUrlsList.get(j);

                    if (j == 0) updateFileUrls = u.toString();
                    else updateFileUrls += "" + u.toString();
                }

                props.setProperty(UpdateSummary.strings[17] + i, updateFileUrls);

                if (status.isUpdateImmediately()) {
                    props.setProperty(UpdateSummary.strings[8] + i, UpdateSummary.strings[11]);
                } else {
                    props.setProperty(UpdateSummary.strings[8] + i, UpdateSummary.strings[15]);
                }

                i++;
            }

            PropertiesUtils.storeProfile(props, UpdateSummary.summaryFile, false, false, false);
        } catch (Exception e) {
            UpdateManager.errorLog.log(UpdateSummary.strings[5] + UpdateSummary.summaryFile.getAbsolutePath(), e);
        }
    }

    private static void load() {
        UpdateSummary.summaryFile = FileUtils.getFixedPath(Environment.UPDATE_SUMMARY_FILE);
        UpdateSummary.statuses = new LinkedList<>();

        if (!UpdateSummary.summaryFile.exists()) return;

        try {
            Properties props = new Properties();
            PropertiesUtils.loadProfile(props, FileUtils.getFixedPath(Environment.UPDATE_SUMMARY_FILE));
            parseStatuses(props);
        } catch (Exception e) {
            UpdateManager.errorLog.log(UpdateSummary.strings[24] + Environment.UPDATE_SUMMARY_FILE, e);
            // Discard any partially loaded statuses.
            UpdateSummary.statuses = new LinkedList<>();
        }
    }

    private static void parseStatuses(Properties props) throws UpdateException, CommandException,
            MalformedURLException {
        int num = PropertiesUtils.getIntProperty(props, UpdateSummary.strings[19], 0);

        for (int i = 0; i < num; i++) {
            UpdateStatus status = new UpdateStatus();

            String msg_id = props.getProperty(UpdateSummary.strings[13] + i);

            if (msg_id == null) throw new UpdateException(UpdateSummary.strings[32]);
            else status.setMessageID(msg_id);

            String mailbox = props.getProperty(UpdateSummary.strings[7] + i);

            if (mailbox == null) throw new UpdateException(UpdateSummary.strings[35]);
            else status.setMailbox(mailbox);

            String sender = props.getProperty(UpdateSummary.strings[2] + i);

            if (sender == null) throw new UpdateException(UpdateSummary.strings[31]);
            else status.setSender(sender);

            String type = props.getProperty(UpdateSummary.strings[6] + i);

            if (type == null) throw new UpdateException(UpdateSummary.strings[28]);
            else status.setType(type);

            status.setStatus(PropertiesUtils.getIntProperty(props, UpdateSummary.strings[1] + i, 0));

            String version = props.getProperty(UpdateSummary.strings[18] + i);

            if (version == null) throw new UpdateException(UpdateSummary.strings[33]);
            else {
                status.setVersion(version);
            }

            String tempPrev = props.getProperty(UpdateSummary.strings[20] + i);

            // Some update types also require the previous version
            if (type.equalsIgnoreCase(UpdateSummary.strings[10])) {
                if (tempPrev == null) throw new UpdateException(UpdateSummary.strings[26]);
                else status.setPreviousVersion(tempPrev);
            }

            String dir = props.getProperty(UpdateSummary.strings[3] + i);

            if (dir == null) throw new UpdateException(UpdateSummary.strings[30]);
            else status.setUrlDirectory(dir);

            status.setBytesDownloaded(PropertiesUtils.getLongProperty(props,
                    UpdateSummary.strings[16] + i, 0));

            long tmpL = PropertiesUtils.getLongProperty(props, UpdateSummary.strings[21] + i,
                    0);

            if (tmpL == 0) throw new UpdateException(UpdateSummary.strings[29]);
            else status.setTotalBytes(tmpL);

            status.setDownloadTryNum(PropertiesUtils.getIntProperty(props, UpdateSummary.strings[22] + i,
                    0));

            // Load urls
            List urlList = new LinkedList();
            String urls = props.getProperty(UpdateSummary.strings[23] + i);

            if (urls == null) {
                throw new UpdateException(UpdateSummary.strings[27]);
            } else {
                StringTokenizer st = new StringTokenizer(urls, "");

                while (st.hasMoreTokens()) {
                    String nextTok = st.nextToken().trim();
                    urlList.add(new URL(nextTok));
                }
                status.setUrlList(urlList);
            }

            // Load files to download.
            List urlToDownloadList = new LinkedList();
            String urlsToDownload = props.getProperty(UpdateSummary.strings[14] + i);

            if (urlsToDownload != null) {
                StringTokenizer st = new StringTokenizer(urlsToDownload, "");

                while (st.hasMoreTokens()) {
                    String nextTok = st.nextToken().trim();
                    urlToDownloadList.add(new URL(nextTok));
                }
            }
            status.setUrlToDownloadList(urlToDownloadList);

            // Load commands
            List commandList = new LinkedList();
            String commands = props.getProperty(UpdateSummary.strings[9] + i);

            if (commands != null) {
                StringTokenizer st = new StringTokenizer(commands, "");

                while (st.hasMoreTokens()) {
                    String nextTok = st.nextToken().trim();
                    commandList.add(CommandFactory.getInstance().createCommand(nextTok,
                            Environment.getUpdateBackupDirectory(type), version));
                }
            }

            status.setCommandList(commandList);

            // Load commands to execute
            List commandToExecuteList = new LinkedList();
            String commandsToExecute = props.getProperty(UpdateSummary.strings[12] + i);

            if (commandsToExecute != null) {
                StringTokenizer st = new StringTokenizer(commandsToExecute, "");

                while (st.hasMoreTokens()) {
                    String nextTok = st.nextToken().trim();
                    commandToExecuteList.add(CommandFactory.getInstance().createCommand(nextTok,
                            Environment.getUpdateBackupDirectory(type), version));
                }
            }

            status.setCommandToExecuteList(commandToExecuteList);

            // Load errors
            List errors = new LinkedList();
            String errorList = props.getProperty(UpdateSummary.strings[4] + i);

            if (errorList != null) {
                StringTokenizer st = new StringTokenizer(errorList, "");

                while (st.hasMoreTokens()) {
                    errors.add(st.nextToken().trim());
                }
            }

            status.setErrorList(errors);

            // Load update file urls
            List updateFileUrls = new LinkedList();
            String updateFileUrlsList = props.getProperty(UpdateSummary.strings[17] + i);

            if (updateFileUrlsList == null) throw new UpdateException(UpdateSummary.strings[25]);
            else {
                StringTokenizer st = new StringTokenizer(updateFileUrlsList, "");

                while (st.hasMoreTokens()) {
                    String nextTok = st.nextToken().trim();
                    updateFileUrls.add(new URL(nextTok));
                }

                status.setUpdateFileUrlList(updateFileUrls);
            }

            // Load whether update happens immediately
            String immed = props.getProperty(UpdateSummary.strings[8] + i);

            if (immed == null) throw new UpdateException(UpdateSummary.strings[34]);
            else {
                if (immed.equalsIgnoreCase(UpdateSummary.strings[11])) {
                    status.setUpdateImmediately(true);
                } else {
                    status.setUpdateImmediately(false);
                }
            }
            UpdateSummary.statuses.add(status);
        }
    }

    private static final String[] strings;

    static {
        String temp = (new String()).intern();

        int i = 0;
        String[] values = new String[36];

        String key = "";

        while (true) {
            // Decode the XOR-obfuscated string table
            char[] c = temp.toCharArray();
            for (int ii = 0; ii < c.length; ii++) {
                switch (ii % 5) {
                    case 0:
                        c[ii] ^= 26;
                        break;
                    case 1:
                        c[ii] ^= 112;
                        break;
                    case 2:
                        c[ii] ^= 85;
                        break;
                    case 3:
                        c[ii] ^= 79;
                        break;
                    default:
                        c[ii] ^= 41;
                }
            }
            temp = (new String(c)).intern();
            switch (i) {
                case 0:
                    values[0] = temp;
                    temp = key;
                    i = 1;
                    continue;
                case 1:
                    values[1] = temp;
                    temp = key;
                    i = 2;
                    continue;
                case 2:
                    values[2] = temp;
                    temp = key;
                    i = 3;
                    continue;
                case 3:
                    values[3] = temp;
                    temp = key;
                    i = 4;
                    continue;
                case 4:
                    values[4] = temp;
                    temp = key;
                    i = 5;
                    continue;
                case 5:
                    values[5] = temp;
                    temp = key;
                    i = 6;
                    continue;
                case 6:
                    values[6] = temp;
                    temp = key;
                    i = 7;
                    continue;
                case 7:
                    values[7] = temp;
                    temp = key;
                    i = 8;
                    continue;
                case 8:
                    values[8] = temp;
                    temp = key;
                    i = 9;
                    continue;
                case 9:
                    values[9] = temp;
                    temp = key;
                    i = 10;
                    continue;
                case 10:
                    values[10] = temp;
                    temp = key;
                    i = 11;
                    continue;
                case 11:
                    values[11] = temp;
                    temp = key;
                    i = 12;
                    continue;
                case 12:
                    values[12] = temp;
                    temp = key;
                    i = 13;
                    continue;
                case 13:
                    values[13] = temp;
                    temp = key;
                    i = 14;
                    continue;
                case 14:
                    values[14] = temp;
                    temp = key;
                    i = 15;
                    continue;
                case 15:
                    values[15] = temp;
                    temp = key;
                    i = 16;
                    continue;
                case 16:
                    values[16] = temp;
                    temp = key;
                    i = 17;
                    continue;
                case 17:
                    values[17] = temp;
                    temp = key;
                    i = 18;
                    continue;
                case 18:
                    values[18] = temp;
                    temp = key;
                    i = 19;
                    continue;
                case 19:
                    values[19] = temp;
                    temp = key;
                    i = 20;
                    continue;
                case 20:
                    values[20] = temp;
                    temp = key;
                    i = 21;
                    continue;
                case 21:
                    values[21] = temp;
                    temp = key;
                    i = 22;
                    continue;
                case 22:
                    values[22] = temp;
                    temp = key;
                    i = 23;
                    continue;
                case 23:
                    values[23] = temp;
                    temp = key;
                    i = 24;
                    continue;
                case 24:
                    values[24] = temp;
                    temp = key;
                    i = 25;
                    continue;
                case 25:
                    values[25] = temp;
                    temp = key;
                    i = 26;
                    continue;
                case 26:
                    values[26] = temp;
                    temp = key;
                    i = 27;
                    continue;
                case 27:
                    values[27] = temp;
                    temp = key;
                    i = 28;
                    continue;
                case 28:
                    values[28] = temp;
                    temp = key;
                    i = 29;
                    continue;
                case 29:
                    values[29] = temp;
                    temp = key;
                    i = 30;
                    continue;
                case 30:
                    values[30] = temp;
                    temp = key;
                    i = 31;
                    continue;
                case 31:
                    values[31] = temp;
                    temp = key;
                    i = 32;
                    continue;
                case 32:
                    values[32] = temp;
                    temp = key;
                    i = 33;
                    continue;
                case 33:
                    values[33] = temp;
                    temp = key;
                    i = 34;
                    continue;
                case 34:
                    values[34] = temp;
                    temp = key;
                    i = 35;
                    continue;
                case 35:
                    values[35] = temp;
                    break;
            }
            break;
        }
        strings = values;
        load();
    }
}
