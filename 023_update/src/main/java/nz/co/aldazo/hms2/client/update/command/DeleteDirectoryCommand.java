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
 * DeleteDirectory(directory): deletes the directory and all it holds, after
 * copying it to the backup directory; undo copies it back.
 */
public class DeleteDirectoryCommand extends AbstractCommand {

	private static final long serialVersionUID = -6004373541640045790L;

	protected File backupDir;

	private final List<File[]> deleted = new LinkedList<File[]>();

	public DeleteDirectoryCommand() {
		this.commandParameters = createNewCommandParameters();
	}

	public DeleteDirectoryCommand(String[] params, File backupDir, String version) throws CommandException {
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
			File target = FileUtils.getFixedPath(path);
			if (!isDeletable(target)) {
				continue;
			}
			try {
				File backup = createBackup(target);
				copy(target, backup);
				deleted.add(0, new File[] { target, backup });
				org.apache.commons.io.FileUtils.forceDelete(target);
			} catch (IOException e) {
				throw new CommandException(getName() + ": could not delete " + target.getAbsolutePath(), e);
			}
			executed = true;
		}
	}

	protected boolean isDeletable(File target) {
		return target.exists();
	}

	protected File createBackup(File target) throws IOException {
		return Files.createTempDirectory(backupDir.toPath(), target.getName()).toFile();
	}

	protected void copy(File from, File to) throws IOException {
		org.apache.commons.io.FileUtils.copyDirectory(from, to, true);
	}

	@Override
	public void undo() throws CommandException {
		for (File[] entry : deleted) {
			try {
				copy(entry[1], entry[0]);
			} catch (IOException e) {
				throw new CommandException(getName() + ": could not restore " + entry[0].getAbsolutePath(), e);
			}
		}
		deleted.clear();
	}

	@Override
	public String getName() {
		return CommandFactory.AVAIABLE_COMMANDNAMES[2];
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
