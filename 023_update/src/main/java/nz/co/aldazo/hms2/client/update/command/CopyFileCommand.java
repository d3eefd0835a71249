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
 * CopyFile(source file, target file or directory): copies a file (to each base
 * directory when the target starts with %BASE_DIRECTORY%); a file it replaces
 * is first copied to the backup directory. Undo puts the replaced files back
 * and removes the new ones.
 */
public class CopyFileCommand extends AbstractCommand {

	private static final long serialVersionUID = -1541770806335101046L;

	private File backupDir;

	// target and its backup (null when the target did not exist)
	private final List<File[]> copied = new LinkedList<File[]>();

	public CopyFileCommand() {
		this.commandParameters = createNewCommandParameters();
	}

	public CopyFileCommand(String[] params, File backupDir, String version) throws CommandException {
		this();
		populateCommandParameters(params, version);
		Validate.notNull(backupDir, "backup directory");
		this.backupDir = backupDir;
	}

	@Override
	public void validateParameters() throws CommandException {
		checkParameterFieldIsNotNullOrEmpty(commandParameters, 0);
		checkParameterFieldIsNotNullOrEmpty(commandParameters, 1);
	}

	@Override
	public void execute() throws CommandException {
		validateParameters();
		File source = FileUtils.getFixedPath(UpdateUtils.getAbsoluteFilename(commandParameters[0].getValue(), getVersion()));
		if (!source.isFile()) {
			throw new CommandException(getName() + ": no file " + source.getAbsolutePath());
		}
		for (String path : UpdateUtils.getAbsolutePaths(commandParameters[1].getValue(), getVersion())) {
			File target = FileUtils.getFixedPath(path);
			if (target.isDirectory()) {
				target = new File(target, source.getName());
			}
			try {
				File backup = null;
				if (target.exists()) {
					backup = Files.createTempFile(backupDir.toPath(), target.getName(), null).toFile();
					org.apache.commons.io.FileUtils.copyFile(target, backup, true);
				}
				copied.add(0, new File[] { target, backup });
				org.apache.commons.io.FileUtils.copyFile(source, target, true);
			} catch (IOException e) {
				throw new CommandException(getName() + ": could not copy " + source.getAbsolutePath() + " to " + target.getAbsolutePath(), e);
			}
			executed = true;
		}
	}

	@Override
	public void undo() throws CommandException {
		for (File[] entry : copied) {
			try {
				if (entry[1] == null) {
					Files.deleteIfExists(entry[0].toPath());
				} else {
					org.apache.commons.io.FileUtils.copyFile(entry[1], entry[0], true);
				}
			} catch (IOException e) {
				throw new CommandException(getName() + ": could not restore " + entry[0].getAbsolutePath(), e);
			}
		}
		copied.clear();
	}

	@Override
	public String getName() {
		return CommandFactory.AVAIABLE_COMMANDNAMES[3];
	}

	@Override
	public int getNumberOfParametersExpected() {
		return 2;
	}

	@Override
	protected CommandParameter[] createNewCommandParameters() {
		return new CommandParameter[] { new CommandParameter("SourceFile", null), new CommandParameter("Target", null) };
	}

}
