package nz.co.aldazo.hms2.client.update.command;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;

import org.apache.commons.lang.Validate;

/**
 * DeleteFile(file): deletes the file after copying it to the backup
 * directory; undo copies it back.
 */
public class DeleteFileCommand extends AbstractCommand {

	private static final long serialVersionUID = 7441004930218553541L;

	private File backupDir;

	private final List<File[]> deleted = new LinkedList<File[]>();

	public DeleteFileCommand() {
		this.commandParameters = createNewCommandParameters();
	}

	public DeleteFileCommand(String[] params, File backupDir, String version) throws CommandException {
		this();
		populateCommandParameters(params, version);
		Validate.notNull(backupDir, "backup directory");
		this.backupDir = backupDir;
	}

	@Override
	public void validateParameters() throws CommandException {
		checkParameterFieldIsNotNullOrEmpty(commandParameters, 0);
	}

	@Override
	public void execute() throws CommandException {
		validateParameters();
		for (String path : UpdateUtils.getAbsolutePaths(commandParameters[0].getValue(), getVersion())) {
			File file = FileUtils.getFixedPath(path);
			if (!file.isFile()) {
				continue;
			}
			try {
				File backup = Files.createTempFile(backupDir.toPath(), file.getName(), null).toFile();
				org.apache.commons.io.FileUtils.copyFile(file, backup, true);
				deleted.add(0, new File[] { file, backup });
				Files.delete(file.toPath());
			} catch (IOException e) {
				throw new CommandException(getName() + ": could not delete " + file.getAbsolutePath(), e);
			}
			executed = true;
		}
	}

	@Override
	public void undo() throws CommandException {
		for (File[] entry : deleted) {
			try {
				org.apache.commons.io.FileUtils.copyFile(entry[1], entry[0], true);
			} catch (IOException e) {
				throw new CommandException(getName() + ": could not restore " + entry[0].getAbsolutePath(), e);
			}
		}
		deleted.clear();
	}

	@Override
	public String getName() {
		return CommandFactory.AVAIABLE_COMMANDNAMES[5];
	}

	@Override
	public int getNumberOfParametersExpected() {
		return 1;
	}

	@Override
	protected CommandParameter[] createNewCommandParameters() {
		return new CommandParameter[] { new CommandParameter("File", null) };
	}

}
