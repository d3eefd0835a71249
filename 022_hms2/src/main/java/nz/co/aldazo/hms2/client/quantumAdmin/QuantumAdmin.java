package nz.co.aldazo.hms2.client.quantumAdmin;

import java.io.IOException;

import nz.co.aldazo.hms2.client.update.command.CommandRunner;

/**
 * Stops and starts the local Quantum service (the Windows service of the
 * large-file server) through the <code>CommandRunner</code>, and remembers
 * whether it stopped it.
 */
public class QuantumAdmin {

	private static final String SERVICE_NAME = "Quantum";

	private boolean stopped;

	public void stopService() throws IOException {
		new CommandRunner().runCommand("net stop \"" + SERVICE_NAME + "\"");
		stopped = true;
	}

	public void startService() throws IOException {
		new CommandRunner().runCommand("net start \"" + SERVICE_NAME + "\"");
		stopped = false;
	}

	public boolean isStopped() {
		return stopped;
	}

}
