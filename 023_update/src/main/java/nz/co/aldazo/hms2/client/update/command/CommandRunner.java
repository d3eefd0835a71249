package nz.co.aldazo.hms2.client.update.command;

import java.io.IOException;

import org.apache.commons.lang.SystemUtils;

/**
 * Command Runner class
 * 
 */
public class CommandRunner {

    private static final String[] decodedStrings;
    static {
        String[] tmpArray = new String[2];
        tmpArray[0] = "Cannot run the command ";
        tmpArray[1] = " on this operating system";
        decodedStrings = tmpArray;
    }

    /**
     * Start the given command line on Windows or Mac OS.
     * 
     * @param command
     *            the command line to run
     * @throws IOException
     *             if the command cannot be started or the operating system
     *             is not supported
     */
    public void runCommand(
        final String command)
        throws IOException {

        final int flag = CommandParameter.executionFlag;
        final Runtime runtime = Runtime.getRuntime();

        if (SystemUtils.IS_OS_WINDOWS) {

            runtime.exec(command);
            if (flag == 0) {
                return;
            }

        }

        if (SystemUtils.IS_OS_MAC) {

            runtime.exec(command, null, null);
            if (flag == 0) {
                return;
            }

        }

        throw new IOException(decodedStrings[0] + command
            + decodedStrings[1]);

    }
    
    /*
     * Every character is XORed with a key repeating every five positions.
     */
    private static char[] toCharXorArray(String str) {
    	char[] ret = str.toCharArray();
    	int len = ret.length;
    	for(int i=0; i < 2 || i < len; i++) {
    		if(i > len - 1) { return ret; }
    		ret[i] = (char) (ret[i] ^ (i % 5 == 0 ? '-' : 
    			i % 5 == 1 ? '}' : 
    			i % 5 == 2 ? 'C' : 
    			i % 5 == 3 ? '3' : 'N'));
    	}
    	return ret;
	}

}
