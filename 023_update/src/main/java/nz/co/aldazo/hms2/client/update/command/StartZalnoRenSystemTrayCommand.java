package nz.co.aldazo.hms2.client.update.command;

import java.io.IOException;

import nz.co.aldazo.hms2.Environment;
import nz.co.aldazo.hms2.client.SystemTrayCommunicator;
import nz.co.aldazo.hms2.exception.CommandException;

/**
 * StartZalnoRenSystemTray: starts the system-tray process; undo tells it to
 * exit.
 */
public class StartZalnoRenSystemTrayCommand extends AbstractCommand {

	private static final long serialVersionUID = -5024233981786520960L;

	static final String SYSTEM_TRAY_EXIT = "exit";

	static final String SYSTEM_TRAY_PROGRAM = "ZalnoRenSystemTray.exe";

	public StartZalnoRenSystemTrayCommand() {
		this.commandParameters = createNewCommandParameters();
	}

	@Override
	public void validateParameters() throws CommandException {
	}

	@Override
	public void execute() throws CommandException {
		setSystemTrayRunning(true);
		executed = true;
	}

	@Override
	public void undo() throws CommandException {
		if (executed) {
			setSystemTrayRunning(false);
		}
	}

	protected void setSystemTrayRunning(boolean running) throws CommandException {
		try {
			if (running) {
				new CommandRunner().runCommand("\"" + Environment.INSTALLATION_DIRECTORY + "/" + SYSTEM_TRAY_PROGRAM + "\"");
			} else {
				SystemTrayCommunicator.sendCommand(SYSTEM_TRAY_EXIT);
			}
		} catch (IOException e) {
			throw new CommandException(getName() + ": could not " + (running ? "start" : "stop") + " the system tray", e);
		}
	}

	@Override
	public String getName() {
		return CommandFactory.AVAIABLE_COMMANDNAMES[23];
	}

	@Override
	public int getNumberOfParametersExpected() {
		return 0;
	}

	@Override
	protected CommandParameter[] createNewCommandParameters() {
		return new CommandParameter[0];
	}

}
