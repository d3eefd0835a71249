package nz.co.aldazo.hms2.client.update.command;

import java.io.IOException;

import nz.co.aldazo.hms2.client.quantumAdmin.QuantumAdmin;
import nz.co.aldazo.hms2.exception.CommandException;

/**
 * StopQuantum: stops the local Quantum service; undo starts it again.
 */
public class StopQuantumCommand extends AbstractCommand {

	private static final long serialVersionUID = -7787785318850432233L;

	private transient QuantumAdmin quantumAdmin;

	public StopQuantumCommand() {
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
		try {
			getQuantumAdmin().stopService();
			executed = true;
		} catch (IOException e) {
			throw new CommandException(getName() + ": could not stop the Quantum service", e);
		}
	}

	@Override
	public void undo() throws CommandException {
		if (!executed) {
			return;
		}
		try {
			getQuantumAdmin().startService();
		} catch (IOException e) {
			throw new CommandException(getName() + ": could not start the Quantum service again", e);
		}
	}

	@Override
	public String getName() {
		return CommandFactory.AVAIABLE_COMMANDNAMES[21];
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
