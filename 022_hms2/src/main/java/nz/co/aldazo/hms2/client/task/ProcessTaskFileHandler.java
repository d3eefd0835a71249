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

    // Builds the string table, decoding each entry with a rotating XOR key.
    static {
        String[] decoded = new String[12];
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
                                key = 22;
                                break;
                            case 1:
                                key = 17;
                                break;
                            case 2:
                                key = 27;
                                break;
                            case 3:
                                key = 41;
                                break;
                            default:
                                key = 117;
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

        String error_filename = fileName + strings[11];

        MessageStore ms = md.getMessageStore();
        return ms.convertToURL(dir.toString(), error_filename);
    }


    private String getFileNameFromUrl(URL file) {
        String fullPath = file.getFile();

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
