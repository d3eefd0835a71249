package nz.co.aldazo.hms2.client.update.command;

import java.io.IOException;

import nz.co.aldazo.hms2.client.quantumAdmin.QuantumAdmin;
import nz.co.aldazo.hms2.exception.CommandException;

/**
 * StartQuantum: starts the local Quantum service; undo stops it again.
 */
public class StartQuantumCommand extends AbstractCommand {

	private static final long serialVersionUID = 6590431146211519617L;

	private transient QuantumAdmin quantumAdmin;

	public StartQuantumCommand() {
		this.commandParameters = createNewCommandParameters();
	}

	public void setQuantumAdmin(QuantumAdmin quantumAdmin) {
		this.quantumAdmin = quantumAdmin;
	}

	private QuantumAdmin getQuantumAdmin() {
		if (quantumAdmin == null) {
			quantumAdmin = new QuantumAdmin();
		}
		return quantumAdmin;
	}

	@Override
	public void validateParameters() throws CommandException {
	}

	@Override
	public void execute() throws CommandException {
		setServiceRunning(true);
		executed = true;
	}

	@Override
	public void undo() throws CommandException {
		if (executed) {
			setServiceRunning(false);
		}
	}

	protected void setServiceRunning(boolean running) throws CommandException {
		try {
			if (running) {
				getQuantumAdmin().startService();
			} else {
				getQuantumAdmin().stopService();
			}
		} catch (IOException e) {
			throw new CommandException(getName() + ": could not " + (running ? "start" : "stop") + " the Quantum service", e);
		}
	}

	@Override
	public String getName() {
		return CommandFactory.AVAIABLE_COMMANDNAMES[20];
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
