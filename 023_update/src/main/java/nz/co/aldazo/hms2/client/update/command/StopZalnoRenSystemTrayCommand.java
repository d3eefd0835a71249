package nz.co.aldazo.hms2.client.update.command;

import nz.co.aldazo.hms2.exception.CommandException;

/**
 * StopZalnoRenSystemTray: tells the system-tray process to exit; undo starts
 * it again.
 */
public class StopZalnoRenSystemTrayCommand extends StartZalnoRenSystemTrayCommand {

	private static final long serialVersionUID = 1201538047839935640L;

	@Override
	public void execute() throws CommandException {
		setSystemTrayRunning(false);
		executed = true;
	}

	@Override
	public void undo() throws CommandException {
		if (executed) {
			setSystemTrayRunning(true);
		}
	}

	@Override
	public String getName() {
		return CommandFactory.AVAIABLE_COMMANDNAMES[24];
	}

}
