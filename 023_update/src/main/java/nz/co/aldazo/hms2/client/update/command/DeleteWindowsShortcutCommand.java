package nz.co.aldazo.hms2.client.update.command;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import nz.co.aldazo.hms2.exception.CommandException;

/**
 * DeleteWindowsShortcut(shortcut): deletes a Windows shortcut; undo writes it
 * back.
 */
public class DeleteWindowsShortcutCommand extends AbstractCommand {

	private static final long serialVersionUID = -2279838712716014413L;

	private final Map<File, byte[]> previous = new LinkedHashMap<File, byte[]>();

	public DeleteWindowsShortcutCommand() {
		this.commandParameters = createNewCommandParameters();
	}

	public DeleteWindowsShortcutCommand(String[] params, String version) throws CommandException {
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
		for (File shortcut : CreateWindowsShortcutCommand.getShortcutFiles(commandParameters[0].getValue(), getVersion())) {
			if (!shortcut.isFile()) {
				continue;
			}
			UpdateWindowsShortcutCommand.save(this, shortcut, previous);
			if (!shortcut.delete()) {
				throw new CommandException(getName() + ": could not delete " + shortcut.getAbsolutePath());
			}
			executed = true;
		}
	}

	@Override
	public void undo() throws CommandException {
		UpdateWindowsShortcutCommand.restore(this, previous);
	}

	@Override
	public String getName() {
		return CommandFactory.AVAIABLE_COMMANDNAMES[18];
	}

	@Override
	public int getNumberOfParametersExpected() {
		return 1;
	}

	@Override
	protected CommandParameter[] createNewCommandParameters() {
		return new CommandParameter[] { new CommandParameter("Shortcut", null) };
	}

}
