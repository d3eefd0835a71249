/*
 * Keeps the client's list of update statuses in memory and mirrors it to a properties file named
 * by Environment.UPDATE_SUMMARY_FILE. The static block fills the key table and then calls load,
 * which reads the file through parseStatuses, so the list is ready before any other static method
 * of the class runs. Callers look up, add and change statuses by version, then call store to write
 * the whole list back. Each status is saved as a group of keys made from a prefix plus the
 * status's index, a "size" key holds the count, and list fields are joined with
 * UpdateConstants.LIST_SEPARATOR.
 */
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
    /**
     * Resolved in load and reused by store, both as the file to write and as the path in its error
     * message.
     */
    private static File summaryFile;
    /**
     * Shared list that every method reads or changes; load replaces it with a new LinkedList, and
     * its order fixes the index each status gets when stored.
     */
    private static List<UpdateStatus> statuses;

    /**
     * Returns the first status whose version matches, ignoring case, or null when none does;
     * because add does not check for duplicates, a later status with the same version is never
     * returned here.
     */
    protected static UpdateStatus getUpdateStatus(String version) {
        for (UpdateStatus status : statuses) {
            if (status.getVersion().equalsIgnoreCase(version)) return status;
        }
        return null;
    }

    /**
     * Appends without looking for an existing version and does not write the file; store must be
     * called to keep the change.
     */
    protected static void add(UpdateStatus status) {
        // A status below 1 is rejected here, although parseStatuses defaults a missing status to 0
        // and appends such entries to the list directly.
        if (status.getStatus() < 1) {
            throw new IllegalStateException(UpdateSummary.strings[0]);
        }
        statuses.add(status);
    }

    /**
     * Sets the status of the first version match, ignoring case, and reports whether one was
     * found; like add, it changes only memory until store runs, and unlike add it accepts any
     * value, including ones below 1.
     */
    protected static boolean update(String version, int status) {
        for (UpdateStatus st : statuses) {
            if (st.getVersion().equalsIgnoreCase(version)) {
                st.setStatus(status);
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the whole file content from the list: the count under "size", then every field of
     * the status at position i under its prefix plus i, so two statuses give keys such as
     * "version.0" and "version.1".
     */
    protected static void store() {
        try {
            Properties props = new Properties();

            // The count tells parseStatuses how many indexed groups to read back.
            props.setProperty(UpdateSummary.strings[19], "" + statuses.size());

            int i = 0;
            for (UpdateStatus status : statuses) {
                props.setProperty(UpdateSummary.strings[13] + i, status.getMessageID());
                props.setProperty(UpdateSummary.strings[7] + i, status.getMailbox());
                props.setProperty(UpdateSummary.strings[2] + i, status.getSender());
                // Numeric fields are written as decimal text and read back with the
                // PropertiesUtils integer and long readers.
                props.setProperty(UpdateSummary.strings[1] + i, "" + status.getStatus());
                props.setProperty(UpdateSummary.strings[6] + i, status.getType());
                props.setProperty(UpdateSummary.strings[18] + i, status.getVersion());

                // The previous version is written only for type "HMS", matched ignoring case,
                // which is the same rule parseStatuses uses to require it.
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

                // Joins the URLs with the separator and no trailing one: URLs a and b give a,
                // separator, b. An empty list leaves an empty string, which parseStatuses reads
                // back as an empty list because StringTokenizer yields no tokens from it.
                for (int j = 0; j < urlList.size(); j++) {
                    URL u = (URL) urlList.get(j);

                    if (j == 0) urls = u.toString();
                    else urls += UpdateConstants.LIST_SEPARATOR + u.toString();
                }

                props.setProperty(UpdateSummary.strings[23] + i, urls);

                // Urls to download
                String urlsToDownload = "";
                List urlToDownloadList = status.getUrlToDownloadList();

                for (int j = 0; j < urlToDownloadList.size(); j++) {
                    URL u = (URL) urlToDownloadList.get(j);

                    if (j == 0) urlsToDownload = u.toString();
                    else urlsToDownload += UpdateConstants.LIST_SEPARATOR + u.toString();
                }

                props.setProperty(UpdateSummary.strings[14] + i, urlsToDownload);

                String commandList = "";
                List commands = status.getCommandList();

                // Commands are saved as their command lines and rebuilt by CommandFactory when
                // loaded, so only what getCommandLine returns survives a store and load.
                for (int j = 0; j < commands.size(); j++) {
                    Command c = (Command) commands.get(j);

                    if (j == 0) commandList = c.getCommandLine();
                    else commandList += UpdateConstants.LIST_SEPARATOR + c.getCommandLine();
                }

                props.setProperty(UpdateSummary.strings[9] + i, commandList);

                // Commands to execute
                String commandsToExecute = "";
                List commandToExecuteList = status.getCommandToExecuteList();

                for (int j = 0; j < commandToExecuteList.size(); j++) {
                    Command c = (Command) commandToExecuteList.get(j);

                    if (j == 0) commandsToExecute = c.getCommandLine();
                    else commandsToExecute += UpdateConstants.LIST_SEPARATOR + c.getCommandLine();
                }

                props.setProperty(UpdateSummary.strings[12] + i, commandsToExecute);

                String errors = "";
                List errorsList = status.getErrorList();

                for (int j = 0; j < errorsList.size(); j++) {
                    String e = (String) errorsList.get(j);

                    if (j == 0) errors = e;
                    else errors += UpdateConstants.LIST_SEPARATOR + e;
                }

                props.setProperty(UpdateSummary.strings[4] + i, errors);

                // update file urls

                String updateFileUrls = "";
                List updateFileUrlsList = status.getUpdateFileUrlList();

                for (int j = 0; j < updateFileUrlsList.size(); j++) {
                    URL u = (URL) updateFileUrlsList.get(j);

                    if (j == 0) updateFileUrls = u.toString();
                    else updateFileUrls += UpdateConstants.LIST_SEPARATOR + u.toString();
                }

                props.setProperty(UpdateSummary.strings[17] + i, updateFileUrls);

                // Writes "true" or "false"; parseStatuses treats any value other than "true",
                // ignoring case, as false.
                if (status.isUpdateImmediately()) {
                    props.setProperty(UpdateSummary.strings[8] + i, UpdateSummary.strings[11]);
                } else {
                    props.setProperty(UpdateSummary.strings[8] + i, UpdateSummary.strings[15]);
                }

                i++;
            }

            PropertiesUtils.storeProfile(props, UpdateSummary.summaryFile, false, false, false);
        } catch (Exception e) {
            // Any failure, while building the properties or writing them, is only logged with the
            // file's absolute path; callers get no signal that the store failed.
            UpdateManager.errorLog.log(UpdateSummary.strings[5] + UpdateSummary.summaryFile.getAbsolutePath(), e);
        }
    }

    /**
     * Sets the file and an empty list before anything else, so a missing file leaves no statuses
     * rather than raising an error, and a failed read still leaves a usable list.
     */
    private static void load() {
        UpdateSummary.summaryFile = FileUtils.getFixedPath(Environment.UPDATE_SUMMARY_FILE);
        UpdateSummary.statuses = new LinkedList<>();

        if (!UpdateSummary.summaryFile.exists()) return;

        try {
            Properties props = new Properties();
            PropertiesUtils.loadProfile(props, FileUtils.getFixedPath(Environment.UPDATE_SUMMARY_FILE));
            parseStatuses(props);
        } catch (Exception e) {
            // Any failure, such as a missing required key or a malformed URL, is logged with the
            // configured file name rather than the resolved path.
            UpdateManager.errorLog.log(UpdateSummary.strings[24] + Environment.UPDATE_SUMMARY_FILE, e);
            // Discard any partially loaded statuses.
            UpdateSummary.statuses = new LinkedList<>();
        }
    }

    /**
     * Reads "size" groups from props in index order and appends each completed status to the
     * shared list. Message id, mailbox, sender, type, version, URL directory, total bytes, URL
     * list, update file URL list and the update immediately flag must be present, as must the
     * previous version for type "HMS"; otherwise UpdateException is thrown. Status, bytes
     * downloaded and try count default to 0, and the other lists default to empty.
     */
    private static void parseStatuses(Properties props) throws UpdateException, CommandException,
            MalformedURLException {
        // When the count key is absent the default of 0 applies and no statuses are read.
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
                // For type "HMS" a missing previous version fails the load; for other types any
                // stored value is ignored.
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

            // A total of 0 is treated the same as a missing key, so a stored size of zero also
            // fails the load.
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
                // StringTokenizer treats each character of the separator as a delimiter and skips
                // empty tokens; each token is trimmed before new URL, which throws
                // MalformedURLException and so aborts the whole load on one bad entry.
                StringTokenizer st = new StringTokenizer(urls, UpdateConstants.LIST_SEPARATOR);

                while (st.hasMoreTokens()) {
                    String nextTok = st.nextToken().trim();
                    urlList.add(new URL(nextTok));
                }
                status.setUrlList(urlList);
            }

            // Load files to download.
            List urlToDownloadList = new LinkedList();
            String urlsToDownload = props.getProperty(UpdateSummary.strings[14] + i);

            // Unlike the URL list, the list of URLs still to download may be absent, which gives
            // an empty list.
            if (urlsToDownload != null) {
                StringTokenizer st = new StringTokenizer(urlsToDownload, UpdateConstants.LIST_SEPARATOR);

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
                StringTokenizer st = new StringTokenizer(commands, UpdateConstants.LIST_SEPARATOR);

                while (st.hasMoreTokens()) {
                    String nextTok = st.nextToken().trim();
                    // Each command is rebuilt with the backup directory for this status's type and
                    // with its version, both read above, so type and version must be parsed before
                    // the command lists.
                    commandList.add(CommandFactory.getInstance().createCommand(nextTok,
                            Environment.getUpdateBackupDirectory(type), version));
                }
            }

            status.setCommandList(commandList);

            // Load commands to execute
            List commandToExecuteList = new LinkedList();
            String commandsToExecute = props.getProperty(UpdateSummary.strings[12] + i);

            if (commandsToExecute != null) {
                StringTokenizer st = new StringTokenizer(commandsToExecute, UpdateConstants.LIST_SEPARATOR);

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
                StringTokenizer st = new StringTokenizer(errorList, UpdateConstants.LIST_SEPARATOR);

                while (st.hasMoreTokens()) {
                    errors.add(st.nextToken().trim());
                }
            }

            status.setErrorList(errors);

            // Load update file urls
            List updateFileUrls = new LinkedList();
            String updateFileUrlsList = props.getProperty(UpdateSummary.strings[17] + i);

            // The key must exist, but an empty value is accepted and gives an empty list.
            if (updateFileUrlsList == null) throw new UpdateException(UpdateSummary.strings[25]);
            else {
                StringTokenizer st = new StringTokenizer(updateFileUrlsList, UpdateConstants.LIST_SEPARATOR);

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
            // Only a status whose required fields all parsed is appended; a failure at a later
            // index leaves the earlier ones in the list until load resets it.
            UpdateSummary.statuses.add(status);
        }
    }

    /**
     * Key prefixes, the fixed values "HMS", "true" and "false", and error messages, looked up by
     * index throughout; store and parseStatuses must use the same index for each key or stored
     * data will not load back.
     */
    private static final String[] strings;

    static {
        strings = new String[] {
            "An update status that was never downloaded cannot go into the summary",
            "status.",
            "sender.",
            "url.directory.",
            "error.list.",
            "Could not store the update summary to ",
            "type.",
            "mailbox.",
            "update.immediately.",
            "command.list.",
            "HMS",
            "true",
            "command.to.execute.list.",
            "message.id.",
            "url.to.download.list.",
            "false",
            "bytes.downloaded.",
            "update.file.url.list.",
            "version.",
            "size",
            "previous.version.",
            "bytes.total.",
            "download.try.num.",
            "url.list.",
            "Could not load the update summary ",
            "The update file URL list is missing",
            "The previous version is missing",
            "The URL list is missing",
            "The update type is missing",
            "The total size of the update is missing",
            "The URL directory is missing",
            "The sender is missing",
            "The message id is missing",
            "The version is missing",
            "The update immediately setting is missing",
            "The mailbox is missing" };
        // load runs only after strings is assigned because load and parseStatuses read the table;
        // calling it before the assignment would fail on a null array.
        load();
    }
}
