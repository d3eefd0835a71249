package nz.co.aldazo.hms2.client.task;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import nz.co.aldazo.hms2.client.standard.StandardClient;

/**
 * Runs the command line the system settings give before or after the
 * connection of a run, and waits for it up to a timeout.
 */
public class CommandTask extends AbstractTask {

	private String command;

	private long timeout;

	private String type;

	public void setCommand(String command) {
		this.command = command;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public void perform() {
		setCancelled(false);
		setState(0);
		int taskId = userInterface.showTask("Running the " + type + " command");
		try {
			Process process = Runtime.getRuntime().exec(command);
			drain(process.getInputStream());
			drain(process.getErrorStream());
			if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
				process.destroy();
				throw new IllegalStateException("The " + type + " command did not finish within " + timeout + " ms");
			}
			process.getOutputStream().close();
			getConfiguration().getEventLog().log("The " + type + " command ended with " + process.exitValue());
			userInterface.updateTask(taskId, process.exitValue() == 0);
			setState(process.exitValue() == 0 ? 1 : 2);
		} catch (Exception e) {
			getConfiguration().getErrorLog().log("HMS " + StandardClient.version + ": the " + type + " command " + command + " failed", e);
			userInterface.updateTask(taskId, false);
			setState(2);
		}
	}

	private static void drain(final InputStream stream) {
		Thread thread = new Thread(() -> {
			try (InputStream in = stream) {
				byte[] buffer = new byte[4096];
				while (in.read(buffer) != -1) {
				}
			} catch (IOException e) {
				// the stream ends with the process
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

}
