package nz.co.aldazo.hms2.client.update.command;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import nz.co.aldazo.hms2.exception.CommandException;

/**
 * DeleteFile(file): deletes the file after copying it to the backup
 * directory; undo copies it back.
 */
public class DeleteFileCommand extends DeleteDirectoryCommand {

	private static final long serialVersionUID = 7441004930218553541L;

	public DeleteFileCommand() {
	}

	public DeleteFileCommand(String[] params, File backupDir, String version) throws CommandException {
		super(params, backupDir, version);
	}

	@Override
	protected boolean isDeletable(File target) {
		return target.isFile();
	}

	@Override
	protected File createBackup(File target) throws IOException {
		return Files.createTempFile(backupDir.toPath(), target.getName(), null).toFile();
	}

	@Override
	protected void copy(File from, File to) throws IOException {
		org.apache.commons.io.FileUtils.copyFile(from, to, true);
	}

	@Override
	public String getName() {
		return CommandFactory.AVAIABLE_COMMANDNAMES[5];
	}

	@Override
	protected CommandParameter[] createNewCommandParameters() {
		return new CommandParameter[] { new CommandParameter("File", null) };
	}

}
