package nz.co.aldazo.hms2.client.update.command;

import java.io.File;
import java.io.IOException;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;

/**
 * ExecuteInstaller(installer, arguments): starts an installer through the
 * <code>CommandRunner</code>. An installer cannot be undone.
 */
public class ExecuteInstallerCommand extends AbstractCommand {

	private static final long serialVersionUID = -8406467700738960012L;

	public ExecuteInstallerCommand() {
		this.commandParameters = createNewCommandParameters();
	}

	public ExecuteInstallerCommand(String[] params, String version) throws CommandException {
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
		File installer = FileUtils.getFixedPath(UpdateUtils.getAbsoluteFilename(commandParameters[0].getValue(), getVersion()));
		if (!installer.isFile()) {
			throw new CommandException(getName() + ": no " + commandParameters[0].getName().toLowerCase() + " " + installer.getAbsolutePath());
		}
		String arguments = UpdateUtils.replaceUpdateVariables(commandParameters[1].getValue(), getVersion());
		try {
			new CommandRunner().runCommand("\"" + installer.getAbsolutePath() + "\"" + (arguments == null || arguments.length() == 0 ? "" : " " + arguments));
			executed = true;
		} catch (IOException e) {
			throw new CommandException(getName() + ": could not start " + installer.getAbsolutePath(), e);
		}
	}

	@Override
	public void undo() throws CommandException {
	}

	@Override
	public String getName() {
		return CommandFactory.AVAIABLE_COMMANDNAMES[26];
	}

	@Override
	public int getNumberOfParametersExpected() {
		return 2;
	}

	@Override
	protected CommandParameter[] createNewCommandParameters() {
		return new CommandParameter[] { new CommandParameter("Installer", null), new CommandParameter("Arguments", null) };
	}

}
