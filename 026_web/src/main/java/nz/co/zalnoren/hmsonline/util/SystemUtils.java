package nz.co.zalnoren.hmsonline.util;

import java.io.IOException;

/**
 * Runs operating system commands.
 */
public class SystemUtils {

    /**
     * Runs a command line.
     *
     * @param command      the command line.
     * @param errorMessage the message of the exception when the command fails.
     * @param waitFor      whether to wait for the command to end; a non-zero exit code then fails.
     * @throws IOException if the command can not be run or fails.
     */
    public static void execute(String command, String errorMessage, boolean waitFor) throws IOException {
        Process process;
        try {
            process = Runtime.getRuntime().exec(command);
        } catch (IOException ex) {
            throw new IOException(errorMessage, ex);
        }
        if (waitFor) {
            try {
                int exitCode = process.waitFor();
                if (exitCode != 0) {
                    throw new IOException(errorMessage + " Exit code: " + exitCode);
                }
            } catch (InterruptedException ex) {
                throw new IOException(errorMessage, ex);
            }
        }
    }
}
