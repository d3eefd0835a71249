package nz.co.aldazo.hms2.client.update.command;

import java.io.IOException;

import nz.co.aldazo.hms2.client.SystemTrayCommunicator;
import nz.co.aldazo.hms2.exception.CommandException;

/**
 * StartZalnoRenSystemTray: starts the system-tray process; undo tells it to
 * exit.
 */
public class StartZalnoRenSystemTrayCommand extends AbstractCommand {

	private static final long serialVersionUID = -5024233981786520960L;

	public StartZalnoRenSystemTrayCommand() {
		this.commandParameters = createNewCommandParameters();
	}

	@Override
	public void validateParameters() throws CommandException {
	}

	@Override
	public void execute() throws CommandException {
		try {
			StopZalnoRenSystemTrayCommand.startSystemTray();
			executed = true;
		} catch (IOException e) {
			throw new CommandException(getName() + ": could not start the system tray", e);
		}
	}

	@Override
	public void undo() throws CommandException {
		if (!executed) {
			return;
		}
		try {
			SystemTrayCommunicator.sendCommand(StopZalnoRenSystemTrayCommand.SYSTEM_TRAY_EXIT);
		} catch (IOException e) {
			throw new CommandException(getName() + ": could not stop the system tray again", e);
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
