package nz.co.aldazo.hms2.client.update.command;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;

import org.apache.commons.lang.Validate;

/**
 * UnzipFile(zip file, directory): extracts a zip file into a directory; files
 * it replaces are first copied to the backup directory. Undo removes the
 * extracted files and puts the replaced ones back.
 */
public class UnzipFileCommand extends AbstractCommand {

	private static final long serialVersionUID = 2181151930786530722L;

	private File backupDir;

	// extracted file or created directory, and the backup of the replaced file
	private final List<File[]> extracted = new LinkedList<File[]>();

	public UnzipFileCommand() {
		this.commandParameters = createNewCommandParameters();
	}

	public UnzipFileCommand(String[] params, File backupDir, String version) throws CommandException {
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
		File zip = FileUtils.getFixedPath(UpdateUtils.getAbsoluteFilename(commandParameters[0].getValue(), getVersion()));
		File directory = FileUtils.getFixedPath(UpdateUtils.getAbsoluteFilename(commandParameters[1].getValue(), getVersion()));
		executed = true;
		try (ZipFile zipFile = new ZipFile(zip)) {
			mkdirs(directory);
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(directory, entry.getName());
				if (!target.getCanonicalFile().toPath().startsWith(directory.getCanonicalFile().toPath())) {
					throw new IOException("zip entry outside target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					mkdirs(target);
					continue;
				}
				mkdirs(target.getParentFile());
				File backup = null;
				if (target.exists()) {
					backup = Files.createTempFile(backupDir.toPath(), target.getName(), null).toFile();
					Files.copy(target.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				extracted.add(0, new File[] { target, backup });
				try (InputStream in = zipFile.getInputStream(entry)) {
					Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} catch (IOException e) {
			throw new CommandException(getName() + ": could not unzip " + zip.getAbsolutePath() + " to " + directory.getAbsolutePath(), e);
		}
	}

	private void mkdirs(File directory) {
		if (directory.exists()) {
			return;
		}
		mkdirs(directory.getParentFile());
		if (directory.mkdir()) {
			extracted.add(0, new File[] { directory, null });
		}
	}

	@Override
	public void undo() throws CommandException {
		for (File[] entry : extracted) {
			try {
				if (entry[1] != null) {
					Files.copy(entry[1].toPath(), entry[0].toPath(), StandardCopyOption.REPLACE_EXISTING);
				} else {
					Files.deleteIfExists(entry[0].toPath());
				}
			} catch (IOException e) {
				throw new CommandException(getName() + ": could not undo " + entry[0].getAbsolutePath(), e);
			}
		}
		extracted.clear();
	}

	@Override
	public String getName() {
		return CommandFactory.AVAIABLE_COMMANDNAMES[22];
	}

	@Override
	public int getNumberOfParametersExpected() {
		return 2;
	}

	@Override
	protected CommandParameter[] createNewCommandParameters() {
		return new CommandParameter[] { new CommandParameter("ZipFile", null), new CommandParameter("Directory", null) };
	}

}
