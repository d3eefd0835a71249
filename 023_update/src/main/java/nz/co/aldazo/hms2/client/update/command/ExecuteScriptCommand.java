package nz.co.aldazo.hms2.client.update.command;

import java.io.File;
import java.io.IOException;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;

/**
 * ExecuteScript(script, arguments): starts a script through the
 * <code>CommandRunner</code>. A script cannot be undone.
 */
public class ExecuteScriptCommand extends AbstractCommand {

	private static final long serialVersionUID = 2920350432637712164L;

	public ExecuteScriptCommand() {
		this.commandParameters = createNewCommandParameters();
	}

	public ExecuteScriptCommand(String[] params, String version) throws CommandException {
		this();
		populateCommandParameters(params, version);
	}

	@Override
	public void validateParameters() throws CommandException {
		checkParameterFieldIsNotNullOrEmpty(commandParameters, 0);
	}

	@Override
	public void execute() throws CommandException {
		validateParameters();
		File script = FileUtils.getFixedPath(UpdateUtils.getAbsoluteFilename(commandParameters[0].getValue(), getVersion()));
		if (!script.isFile()) {
			throw new CommandException(getName() + ": no script " + script.getAbsolutePath());
		}
		String arguments = UpdateUtils.replaceUpdateVariables(commandParameters[1].getValue(), getVersion());
		try {
			new CommandRunner().runCommand("\"" + script.getAbsolutePath() + "\"" + (arguments == null || arguments.length() == 0 ? "" : " " + arguments));
			executed = true;
		} catch (IOException e) {
			throw new CommandException(getName() + ": could not start " + script.getAbsolutePath(), e);
		}
	}

	@Override
	public void undo() throws CommandException {
	}

	@Override
	public String getName() {
		return CommandFactory.AVAIABLE_COMMANDNAMES[27];
	}

	@Override
	public int getNumberOfParametersExpected() {
		return 2;
	}

	@Override
	protected CommandParameter[] createNewCommandParameters() {
		return new CommandParameter[] { new CommandParameter("Script", null), new CommandParameter("Arguments", null) };
	}

}
