package nz.co.aldazo.hms2.client;

import nz.co.aldazo.hms2.client.standard.StandardClient;

/**
 * Starts the HMS client: <code>ClientLauncher [-username name -passphrase
 * passphrase] [-nouserlogon] [-noloading] [-newprocess] [-runnow]</code>.
 * With <code>-runnow</code> an unattended client runs at once instead of
 * waiting for its first start time.
 */
public class ClientLauncher {

	private static final String RUN_NOW = "-runnow";

	private static boolean runNow;

	public static boolean isRunNow() {
		return runNow;
	}

	public static void main(String[] args) throws Exception {
		for (String argument : args) {
			if (RUN_NOW.equalsIgnoreCase(argument)) {
				runNow = true;
			}
		}
		StandardClient.start(args, null);
	}

}
