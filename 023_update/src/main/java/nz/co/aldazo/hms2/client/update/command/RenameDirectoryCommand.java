package nz.co.aldazo.hms2.client.update.command;

import java.io.File;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;

/**
 * RenameDirectory(directory, new name): renames a directory; undo renames it
 * back.
 */
public class RenameDirectoryCommand extends AbstractCommand {

	private static final long serialVersionUID = -2617350385327389045L;

	private File from;

	private File to;

	public RenameDirectoryCommand() {
		this.commandParameters = createNewCommandParameters();
	}

	public RenameDirectoryCommand(String[] params, String version) throws CommandException {
		this();
		populateCommandParameters(params, version);
	}

	@Override
	public void validateParameters() throws CommandException {
		checkParameterFieldIsNotNullOrEmpty(commandParameters, 0);
		checkParameterFieldIsNotNullOrEmpty(commandParameters, 1);
	}

	@Override
	public void execute() throws CommandException {
		validateParameters();
		from = FileUtils.getFixedPath(UpdateUtils.getAbsoluteFilename(commandParameters[0].getValue(), getVersion()));
		to = FileUtils.getFixedPath(UpdateUtils.getAbsoluteFilename(commandParameters[1].getValue(), getVersion()));
		if (!isRenamable(from)) {
			throw new CommandException(getName() + ": no " + commandParameters[0].getName().toLowerCase() + " " + from.getAbsolutePath());
		}
		if (to.exists()) {
			throw new CommandException(getName() + ": " + to.getAbsolutePath() + " exists");
		}
		if (!from.renameTo(to)) {
			throw new CommandException(getName() + ": could not rename " + from.getAbsolutePath() + " to " + to.getAbsolutePath());
		}
		executed = true;
	}

	protected boolean isRenamable(File from) {
		return from.isDirectory();
	}

	@Override
	public void undo() throws CommandException {
		if (executed && !to.renameTo(from)) {
			throw new CommandException(getName() + ": could not rename " + to.getAbsolutePath() + " back to " + from.getAbsolutePath());
		}
		executed = false;
	}

	@Override
	public String getName() {
		return CommandFactory.AVAIABLE_COMMANDNAMES[1];
	}

	@Override
	public int getNumberOfParametersExpected() {
		return 2;
	}

	@Override
	protected CommandParameter[] createNewCommandParameters() {
		return new CommandParameter[] { new CommandParameter("Directory", null), new CommandParameter("NewDirectory", null) };
	}

}
