package nz.co.aldazo.hms2.client.update.command;

import java.io.IOException;

import nz.co.aldazo.hms2.Environment;
import nz.co.aldazo.hms2.client.SystemTrayCommunicator;
import nz.co.aldazo.hms2.exception.CommandException;

/**
 * StopZalnoRenSystemTray: tells the system-tray process to exit; undo starts
 * it again.
 */
public class StopZalnoRenSystemTrayCommand extends AbstractCommand {

	private static final long serialVersionUID = 1201538047839935640L;

	static final String SYSTEM_TRAY_EXIT = "exit";

	static final String SYSTEM_TRAY_PROGRAM = "ZalnoRenSystemTray.exe";

	public StopZalnoRenSystemTrayCommand() {
		this.commandParameters = createNewCommandParameters();
	}

	static void startSystemTray() throws IOException {
		new CommandRunner().runCommand("\"" + Environment.INSTALLATION_DIRECTORY + "/" + SYSTEM_TRAY_PROGRAM + "\"");
	}

	@Override
	public void validateParameters() throws CommandException {
	}

	@Override
	public void execute() throws CommandException {
		try {
			SystemTrayCommunicator.sendCommand(SYSTEM_TRAY_EXIT);
			executed = true;
		} catch (IOException e) {
			throw new CommandException(getName() + ": could not stop the system tray", e);
		}
	}

	@Override
	public void undo() throws CommandException {
		if (!executed) {
			return;
		}
		try {
			startSystemTray();
		} catch (IOException e) {
			throw new CommandException(getName() + ": could not start the system tray again", e);
		}
	}

	@Override
	public String getName() {
		return CommandFactory.AVAIABLE_COMMANDNAMES[24];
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
