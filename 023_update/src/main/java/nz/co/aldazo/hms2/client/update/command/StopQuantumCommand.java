package nz.co.aldazo.hms2.client.update.command;

import nz.co.aldazo.hms2.exception.CommandException;

/**
 * StopQuantum: stops the local Quantum service; undo starts it again.
 */
public class StopQuantumCommand extends StartQuantumCommand {

	private static final long serialVersionUID = -7787785318850432233L;

	@Override
	public void execute() throws CommandException {
		setServiceRunning(false);
		executed = true;
	}

	@Override
	public void undo() throws CommandException {
		if (executed) {
			setServiceRunning(true);
		}
	}

	@Override
	public String getName() {
		return CommandFactory.AVAIABLE_COMMANDNAMES[21];
	}

}
