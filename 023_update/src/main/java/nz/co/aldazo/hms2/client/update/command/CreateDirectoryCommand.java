package nz.co.aldazo.hms2.client.update.command;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;

/**
 * CreateDirectory(directory): creates the directory (one per base directory
 * when the path starts with %BASE_DIRECTORY%); undo removes what was created.
 */
public class CreateDirectoryCommand extends AbstractCommand {

	private static final long serialVersionUID = 3336195934893457123L;

	private final List<File> created = new LinkedList<File>();

	public CreateDirectoryCommand() {
		this.commandParameters = createNewCommandParameters();
	}

	public CreateDirectoryCommand(String[] params, String version) throws CommandException {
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
		for (String path : UpdateUtils.getAbsolutePaths(commandParameters[0].getValue(), getVersion())) {
			File directory = FileUtils.getFixedPath(path);
			if (directory.isDirectory()) {
				continue;
			}
			File top = directory;
			while (top.getParentFile() != null && !top.getParentFile().exists()) {
				top = top.getParentFile();
			}
			if (!directory.mkdirs()) {
				throw new CommandException(getName() + ": could not create " + directory.getAbsolutePath());
			}
			created.add(0, top);
			executed = true;
		}
	}

	@Override
	public void undo() throws CommandException {
		for (File directory : created) {
			UpdateUtils.delete(directory);
		}
		created.clear();
	}

	@Override
	public String getName() {
		return CommandFactory.AVAIABLE_COMMANDNAMES[0];
	}

	@Override
	public int getNumberOfParametersExpected() {
		return 1;
	}

	@Override
	protected CommandParameter[] createNewCommandParameters() {
		return new CommandParameter[] { new CommandParameter("Directory", null) };
	}

}
