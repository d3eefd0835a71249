package nz.co.aldazo.hms2.client.update.command;

import java.io.File;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;

/**
 * CreateWindowsShortcut(shortcut, target, arguments, working directory):
 * creates a Windows shortcut through a Windows Script Host script run by the
 * <code>CommandRunner</code>; undo deletes it.
 */
public class CreateWindowsShortcutCommand extends AbstractCommand {

	private static final long serialVersionUID = -4693209542851632264L;

	private final List<File> created = new LinkedList<File>();

	public CreateWindowsShortcutCommand() {
		this.commandParameters = createNewCommandParameters();
	}

	public CreateWindowsShortcutCommand(String[] params, String version) throws CommandException {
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
		for (File shortcut : getShortcutFiles(commandParameters[0].getValue(), getVersion())) {
			if (shortcut.exists()) {
				throw new CommandException(getName() + ": " + shortcut.getAbsolutePath() + " exists");
			}
			writeShortcut(this, shortcut, commandParameters[1].getValue(), commandParameters[2].getValue(), commandParameters[3].getValue());
			created.add(shortcut);
			executed = true;
		}
	}

	@Override
	public void undo() throws CommandException {
		for (File shortcut : created) {
			shortcut.delete();
		}
		created.clear();
	}

	@Override
	public String getName() {
		return CommandFactory.AVAIABLE_COMMANDNAMES[16];
	}

	@Override
	public int getNumberOfParametersExpected() {
		return 4;
	}

	@Override
	protected CommandParameter[] createNewCommandParameters() {
		return new CommandParameter[] { new CommandParameter("Shortcut", null), new CommandParameter("Target", null),
			new CommandParameter("Arguments", null), new CommandParameter("WorkingDirectory", null) };
	}

	static List<File> getShortcutFiles(String path, String version) {
		List<File> files = new LinkedList<File>();
		for (String absolutePath : UpdateUtils.getAbsolutePaths(path, version)) {
			if (!absolutePath.toLowerCase().endsWith(UpdateUtils.WINDOWS_SHORUCUT_FILE_EXTENSION)) {
				absolutePath += UpdateUtils.WINDOWS_SHORUCUT_FILE_EXTENSION;
			}
			files.add(FileUtils.getFixedPath(absolutePath));
		}
		return files;
	}

	static void writeShortcut(AbstractCommand command, File shortcut, String target, String arguments, String workingDirectory)
		throws CommandException {
		List<String> statements = new LinkedList<String>();
		statements.add("s.TargetPath = \"" + UpdateUtils.replaceUpdateVariables(target, command.getVersion()) + "\"");
		if (arguments != null && arguments.length() > 0) {
			statements.add("s.Arguments = \"" + UpdateUtils.replaceUpdateVariables(arguments, command.getVersion()).replace("\"", "\"\"") + "\"");
		}
		if (workingDirectory != null && workingDirectory.length() > 0) {
			statements.add("s.WorkingDirectory = \"" + UpdateUtils.replaceUpdateVariables(workingDirectory, command.getVersion()) + "\"");
		}
		runShortcutScript(command, shortcut, statements);
	}

	/**
	 * Run a Windows Script Host script that opens the shortcut as
	 * <code>s</code>, runs the statements and saves it.
	 */
	static void runShortcutScript(AbstractCommand command, File shortcut, List<String> statements) throws CommandException {
		try {
			File script = File.createTempFile("shortcut", ".vbs");
			script.deleteOnExit();
			PrintWriter writer = new PrintWriter(script);
			try {
				writer.println("Set s = CreateObject(\"WScript.Shell\").CreateShortcut(\"" + shortcut.getAbsolutePath() + "\")");
				for (String statement : statements) {
					writer.println(statement);
				}
				writer.println("s.Save");
			} finally {
				writer.close();
			}
			new CommandRunner().runCommand("cscript //nologo \"" + script.getAbsolutePath() + "\"");
		} catch (Exception e) {
			throw new CommandException(command.getName() + ": could not write shortcut " + shortcut.getAbsolutePath(), e);
		}
	}

}
