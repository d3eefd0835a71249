/*
 * Carries out the file steps for one processed message held in a MessagingData: copying it to the
 * archive directory, moving it to the error directory, removing it from its store while keeping
 * the locked-message list in step, deleting an archive copy, and serializing the message proxy
 * into a send directory. Each step goes through the MessageStore held by that MessagingData.
 * Failures in the archive, error-move and remove steps are recorded on the MessagingData with
 * addError, and are written to the debug output in debug mode, instead of being thrown.
 * storeToSendDirectory lets its exceptions propagate.
 */
package nz.co.aldazo.hms2.client.task;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.client.MessagingData;
import nz.co.aldazo.hms2.client.messagetracker.LockedMessage;
import nz.co.aldazo.hms2.client.messagetracker.LockedMessageFileHandler;
import nz.co.aldazo.hms2.connection.global.response.MessagingConstant;
import nz.co.aldazo.hms2.exception.MessageStoreException;
import nz.co.aldazo.hms2.exception.RestrictedFileException;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.messaging.MessageStore;

public class ProcessTaskFileHandler {


    private static final String[] strings;

    static {
        strings = new String[] {
            " (it is on the locked message list)",
            ": ",
            "Could not remove the processed message",
            "Could not remove the processed message",
            "Could not archive ",
            "Could not archive ",
            " to ",
            "Could not archive ",
            "Could not move the message to the error folder",
            "Could not move the message to the error folder: ",
            "Message moved to ",
            ".restricted" };
    }




    /**
     * Returns the URL that store returned for the archive copy. It returns null when archiving is
     * disabled for the message spec or the store failed, and removeArchivedMessage treats that
     * null as nothing to delete.
     */
    public URL archiveMessage(MessagingData md) {
        MessageSpec ms = md.getMessageSpec();
        if (ms.isProcessArchiveEnabled()) {
            MessageProxy mp = md.getMessageProxy();
            byte[] bytes = mp.getContent();
            String filenme = mp.getFilename();

            URL overwriteTarget;

            try {
                MessageStore source_ms = md.getMessageStore();
                overwriteTarget = source_ms.convertToURL(ms.getProcessArchiveDirectory(), filenme);
                overwriteTarget = source_ms.store(bytes, overwriteTarget);
            } catch (Exception e) {
                URL file = md.getMessage();
                md.addError(strings[5] + FileUtils.getPath(file) + strings[7]
                    + ms.getProcessArchiveDirectory() + "", e);
                logDebug(strings[6] + FileUtils.getPath(file) + "", e);
                overwriteTarget = null;
            }
            return overwriteTarget;
        } else {
            return null;
        }
    }




    /**
     * Success is also recorded through addError, with a null exception, so the new location
     * appears among the message's notes.
     */
    public void moveToErrorDirectory(MessagingData md, Exception e) {
        URL file = md.getMessage();
        try {
            MessageStore ms = md.getMessageStore();
            URL error_dir = resolveErrorUrl(md, e);
            URL newfile = ms.move(file, error_dir);
            md.addError(strings[10] + FileUtils.getPath(newfile) + "", null);

        } catch (Exception e2) {
            logDebug(strings[8], e2);
            md.addError(strings[9] + FileUtils.getPath(file), e2);
        }
    }




    /**
     * The message is removed from the store first and only then dropped from the locked list. If
     * removal fails, the error text reports whether it was already listed, and only afterwards is
     * it added to the list, so the check sees the earlier list state.
     */
    public void removeMessage(MessagingData md, LockedMessageFileHandler lmfh,
        LockedMessage lm) {
        try {
            removeFromStore(md);
            lmfh.removeMessageFromLockedList(lm);
        } catch (MessageStoreException e2) {
            reportRemoveError(md, e2, lmfh.isMessageOnTheList(lm));
            lmfh.addMessageToLockedList(lm);
        }
    }




    /**
     * A null URL means no archive copy exists, so nothing is done. A failed removal is only
     * written to the debug output.
     */
    public void removeArchivedMessage(MessagingData md, URL archived_file,
        Exception error_exception) {
        if (archived_file == null) {
            return;
        }
        MessageStore ms = md.getMessageStore();

        try {
            ms.remove(archived_file);
        } catch (Exception e) {
            logDebug(strings[4] + FileUtils.getPath(archived_file) + "",
                error_exception);
        }
    }




    /**
     * An HTTP messaging interface selects the HTTP send directory; any other value selects the
     * standard send directory. The whole serialized proxy is stored, not just its content.
     */
    public void storeToSendDirectory(MessagingData md)
        throws IOException, MessageStoreException {
        MessageProxy mp = md.getMessageProxy();
        URL directory;
        if (MessagingConstant.MessagingType.HTTP.toString().equals(mp.getMessagingInterface())) {
            directory = md.getHttpSendDirectory();
        } else {
            directory = md.getSendDirectory();
        }
        String dir = FileUtils.getPath(directory);
        String filename = mp.getFilename();

        MessageStore ms = md.getMessageStore();
        URL new_location = ms.convertToURL(dir, filename);
        byte[] bytes = FileUtils.serialize(mp);
        ms.store(bytes, new_location);
    }


    private void reportRemoveError(MessagingData md, MessageStoreException e, boolean is_on_list) {
        logDebug(strings[3], e);
        // Example result: Could not remove the processed message (it is on the locked message
        // list): followed by the path of the message.
        String msg = strings[2];
        if (is_on_list) {
            msg = msg + strings[0];
        }

        msg = msg + strings[1] + FileUtils.getPath(md.getMessage());
        md.addError(msg, e);
    }


    private void removeFromStore(MessagingData md) throws MessageStoreException {
        MessageStore ms = md.getMessageStore();
        URL file = md.getMessage();
        ms.remove(file);
    }


    private URL resolveErrorUrl(MessagingData md, Exception e)
        throws MalformedURLException, MessageStoreException {
        URL dir = md.getErrorDirectory();
        URL url;
        // For a RestrictedFileException the target is a renamed file inside the error directory,
        // unless the shared flag is non-zero, in which case the directory is returned. Any other
        // exception returns the directory itself.
        if (e instanceof RestrictedFileException) {
            url = buildErrorUrl(md, dir);
            if (ProcessTaskBase.sharedFlag != 0) {
                return dir;
            }
        } else {
            url = dir;
        }
        return url;
    }


    private URL buildErrorUrl(MessagingData md, URL dir) throws MalformedURLException {
        URL file = md.getMessage();

        String fileName = getFileNameFromUrl(file);

        // For a message at /in/msg.xml this gives /msg.xml.restricted, which is then joined with
        // the directory string by convertToURL.
        String error_filename = fileName + strings[11];

        MessageStore ms = md.getMessageStore();
        return ms.convertToURL(dir.toString(), error_filename);
    }


    private String getFileNameFromUrl(URL file) {
        String fullPath = file.getFile();

        // The substring starts at the last slash, so the slash is kept: /a/b/msg.xml gives
        // /msg.xml. A path with no slash is returned whole.
        int slashIndex = fullPath.lastIndexOf('/');

        if (slashIndex != -1) {
            fullPath = fullPath.substring(slashIndex);
        }

        return fullPath;
    }


    private void logDebug(String msg, Exception e) {
        if (Debug.isDebugMode(this)) {
            Debug.debug(msg, e);
        }
    }
}
