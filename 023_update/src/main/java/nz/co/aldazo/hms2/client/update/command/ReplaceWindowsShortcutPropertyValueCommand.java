package nz.co.aldazo.hms2.client.update.command;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;

/**
 * ReplaceWindowsShortcutPropertyValue(shortcut, property, old text, new text):
 * replaces a text in a property (TargetPath, Arguments, WorkingDirectory,
 * IconLocation, Description) of an existing Windows shortcut; undo writes the
 * old shortcut back.
 */
public class ReplaceWindowsShortcutPropertyValueCommand extends AbstractCommand {

	private static final long serialVersionUID = 1843190052478215146L;

	private static final String[] PROPERTIES = { "TargetPath", "Arguments", "WorkingDirectory", "IconLocation", "Description" };

	private final Map<File, byte[]> previous = new LinkedHashMap<File, byte[]>();

	public ReplaceWindowsShortcutPropertyValueCommand() {
		this.commandParameters = createNewCommandParameters();
	}

	public ReplaceWindowsShortcutPropertyValueCommand(String[] params, String version) throws CommandException {
		this();
		populateCommandParameters(params, version);
	}

	@Override
	public void validateParameters() throws CommandException {
		checkParameterFieldIsNotNullOrEmpty(commandParameters, 0);
		checkParameterFieldIsNotNullOrEmpty(commandParameters, 1);
		checkParameterFieldIsNotNullOrEmpty(commandParameters, 2);
		for (String property : PROPERTIES) {
			if (property.equalsIgnoreCase(commandParameters[1].getValue())) {
				return;
			}
		}
		throw new CommandException(getName() + ": unknown shortcut property " + commandParameters[1].getValue());
	}

	@Override
	public void execute() throws CommandException {
		validateParameters();
		String property = "s." + commandParameters[1].getValue();
		String newText = commandParameters[3].getValue() == null ? "" : commandParameters[3].getValue();
		String statement = property + " = Replace(" + property + ", \"" + UpdateUtils.replaceUpdateVariables(commandParameters[2].getValue(), getVersion()).replace("\"", "\"\"")
			+ "\", \"" + UpdateUtils.replaceUpdateVariables(newText, getVersion()).replace("\"", "\"\"") + "\", 1, -1, 1)";
		for (File shortcut : CreateWindowsShortcutCommand.getShortcutFiles(commandParameters[0].getValue(), getVersion())) {
			if (!shortcut.isFile()) {
				throw new CommandException(getName() + ": no shortcut " + shortcut.getAbsolutePath());
			}
			UpdateWindowsShortcutCommand.save(this, shortcut, previous);
			executed = true;
			CreateWindowsShortcutCommand.runShortcutScript(this, shortcut, Collections.singletonList(statement));
		}
	}

	@Override
	public void undo() throws CommandException {
		UpdateWindowsShortcutCommand.restore(this, previous);
	}

	@Override
	public String getName() {
		return CommandFactory.AVAIABLE_COMMANDNAMES[19];
	}

	@Override
	public int getNumberOfParametersExpected() {
		return 4;
	}

	@Override
	protected CommandParameter[] createNewCommandParameters() {
		return new CommandParameter[] { new CommandParameter("Shortcut", null), new CommandParameter("Property", PROPERTIES),
			new CommandParameter("OldText", null), new CommandParameter("NewText", null) };
	}

}
