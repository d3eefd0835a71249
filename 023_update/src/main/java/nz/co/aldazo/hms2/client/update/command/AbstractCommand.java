package nz.co.aldazo.hms2.client.update.command;

import java.io.Serializable;

import nz.co.aldazo.hms2.exception.CommandException;

/**
 * Base class of the update commands: keeps the command parameters, the version
 * of the update and whether the command has been executed.
 */
public abstract class AbstractCommand implements Command, Serializable {

	private static final long serialVersionUID = 4455012853466520451L;

	protected CommandParameter[] commandParameters;

	protected boolean executed;

	private String version;

	public abstract void validateParameters() throws CommandException;

	public abstract void execute() throws CommandException;

	public abstract void undo() throws CommandException;

	public abstract String getName();

	public abstract int getNumberOfParametersExpected();

	protected abstract CommandParameter[] createNewCommandParameters();

	/**
	 * Set the values of the command parameters.
	 * 
	 * @param values the parameter values from the command line
	 * @throws CommandException if the number of values is not the expected one
	 */
	protected void populateCommandParameters(String[] values) throws CommandException {
		if (values == null || values.length != getNumberOfParametersExpected()) {
			throw new CommandException(getName() + ": " + getNumberOfParametersExpected() + " parameters expected");
		}
		for (int i = 0; i < values.length; i++) {
			commandParameters[i].setValue(values[i]);
		}
	}

	protected void populateCommandParameters(String[] values, String version) throws CommandException {
		populateCommandParameters(values);
		this.version = version;
	}

	/**
	 * Return the version of the update the command belongs to.
	 * 
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	public String getCommandLine() {
		StringBuilder line = new StringBuilder(getName()).append('(');
		for (int i = 0; commandParameters != null && i < commandParameters.length; i++) {
			if (i > 0) {
				line.append(", ");
			}
			String value = commandParameters[i].getValue();
			line.append(value == null ? "" : value);
		}
		return line.append(')').toString();
	}

	protected void checkParameterFieldIsNotNullOrEmpty(CommandParameter[] parameters, int index) throws CommandException {
		String value = parameters[index].getValue();
		if (value == null || value.trim().length() == 0) {
			throw new CommandException(getName() + ": parameter " + parameters[index].getName() + " is empty");
		}
	}

	protected void checkParameterFieldIsTrueOrFalse(CommandParameter[] parameters, int index) throws CommandException {
		String value = parameters[index].getValue();
		if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
			throw new CommandException(getName() + ": parameter " + parameters[index].getName() + " must be true or false");
		}
	}

	protected void checkParameterFieldIsTrueFalseOrEmpty(CommandParameter[] parameters, int index) throws CommandException {
		String value = parameters[index].getValue();
		if (value != null && value.trim().length() > 0) {
			checkParameterFieldIsTrueOrFalse(parameters, index);
		}
	}

}
