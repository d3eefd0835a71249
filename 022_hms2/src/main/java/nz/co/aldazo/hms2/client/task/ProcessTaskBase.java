/*
 * Base for processing tasks that holds a list of restricted file names and checks a file against
 * it through FileUtils, with or without the task's maximum filename length. It also builds
 * sender-prefixed filenames. The public static sharedFlag is read by other task classes.
 */
package nz.co.aldazo.hms2.client.task;

import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.exception.RestrictedFileException;

public abstract class ProcessTaskBase extends AbstractTask {


    /**
     * Stays null until setRestrictedFiles is called, and is passed to FileUtils as it is.
     */
    protected String[] restrictedFiles;

    public static int sharedFlag;


    public void setRestrictedFiles(String[] restrictedFiles) {
        this.restrictedFiles = restrictedFiles;
    }


    public String[] getRestrictedFiles() {
        return this.restrictedFiles;
    }


    protected void checkRestrictedFile(String file) throws RestrictedFileException {
        FileUtils.checkRestrictedFile(file, this.restrictedFiles);
    }


    protected void checkRestrictedFileWithLength(String file)
        throws RestrictedFileException {
        FileUtils.checkRestrictedFile(file, this.restrictedFiles, getFilenameMaxLength());
    }


    /**
     * If the sender converts to abc, then report.txt becomes (abc)report.txt. A name that already
     * starts with (abc) is returned unchanged, so applying this twice does not double the prefix.
     */
    protected String getSenderPrefixedFilename(String sender, String filename) {
        String senderString = DotNetNaming.fromDotNetName(sender);

        if (filename.startsWith("(" + senderString + ")")) {
            return filename;
        } else {
            return "(" + senderString + ")" + filename;
        }
    }
}
