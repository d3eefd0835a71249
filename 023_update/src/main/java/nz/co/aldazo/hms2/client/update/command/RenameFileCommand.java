package nz.co.aldazo.hms2.client.update.command;

import java.io.File;

import nz.co.aldazo.hms2.exception.CommandException;

/**
 * RenameFile(file, new name): renames a file; undo renames it
 * back.
 */
public class RenameFileCommand extends RenameDirectoryCommand {

	private static final long serialVersionUID = 5519702187468420876L;

	public RenameFileCommand() {
	}

	public RenameFileCommand(String[] params, String version) throws CommandException {
		super(params, version);
	}

	@Override
	protected boolean isRenamable(File from) {
		return from.isFile();
	}

	@Override
	public String getName() {
		return CommandFactory.AVAIABLE_COMMANDNAMES[4];
	}

	@Override
	protected CommandParameter[] createNewCommandParameters() {
		return new CommandParameter[] { new CommandParameter("File", null), new CommandParameter("NewFile", null) };
	}

}
