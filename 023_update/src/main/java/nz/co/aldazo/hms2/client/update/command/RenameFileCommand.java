package nz.co.aldazo.hms2.client.update.command;

import java.io.File;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;

/**
 * RenameFile(file, new name): renames a file; undo renames it
 * back.
 */
public class RenameFileCommand extends AbstractCommand {

	private static final long serialVersionUID = 5519702187468420876L;

	private File from;

	private File to;

	public RenameFileCommand() {
		this.commandParameters = createNewCommandParameters();
	}

	public RenameFileCommand(String[] params, String version) throws CommandException {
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
		if (!from.isFile()) {
			throw new CommandException(getName() + ": no file " + from.getAbsolutePath());
		}
		if (to.exists()) {
			throw new CommandException(getName() + ": " + to.getAbsolutePath() + " exists");
		}
		if (!from.renameTo(to)) {
			throw new CommandException(getName() + ": could not rename " + from.getAbsolutePath() + " to " + to.getAbsolutePath());
		}
		executed = true;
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
		return CommandFactory.AVAIABLE_COMMANDNAMES[4];
	}

	@Override
	public int getNumberOfParametersExpected() {
		return 2;
	}

	@Override
	protected CommandParameter[] createNewCommandParameters() {
		return new CommandParameter[] { new CommandParameter("File", null), new CommandParameter("NewFile", null) };
	}

}
