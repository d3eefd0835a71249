package nz.co.aldazo.hms2.client.update.command;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import nz.co.aldazo.hms2.exception.CommandException;

/**
 * UpdateWindowsShortcut(shortcut, target, arguments, working directory):
 * rewrites an existing Windows shortcut; undo writes its old content back.
 */
public class UpdateWindowsShortcutCommand extends AbstractCommand {

	private static final long serialVersionUID = 3089407412958931866L;

	private final Map<File, byte[]> previous = new LinkedHashMap<File, byte[]>();

	public UpdateWindowsShortcutCommand() {
		this.commandParameters = createNewCommandParameters();
	}

	public UpdateWindowsShortcutCommand(String[] params, String version) throws CommandException {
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
		for (File shortcut : CreateWindowsShortcutCommand.getShortcutFiles(commandParameters[0].getValue(), getVersion())) {
			if (!shortcut.isFile()) {
				throw new CommandException(getName() + ": no shortcut " + shortcut.getAbsolutePath());
			}
			save(this, shortcut, previous);
			executed = true;
			CreateWindowsShortcutCommand.writeShortcut(this, shortcut, commandParameters[1].getValue(), commandParameters[2].getValue(),
				commandParameters[3].getValue());
		}
	}

	@Override
	public void undo() throws CommandException {
		restore(this, previous);
	}

	static void save(AbstractCommand command, File shortcut, Map<File, byte[]> previous) throws CommandException {
		try {
			previous.put(shortcut, Files.readAllBytes(shortcut.toPath()));
		} catch (IOException e) {
			throw new CommandException(command.getName() + ": could not read " + shortcut.getAbsolutePath(), e);
		}
	}

	static void restore(AbstractCommand command, Map<File, byte[]> previous) throws CommandException {
		for (Map.Entry<File, byte[]> entry : previous.entrySet()) {
			try {
				Files.write(entry.getKey().toPath(), entry.getValue());
			} catch (IOException e) {
				throw new CommandException(command.getName() + ": could not restore " + entry.getKey().getAbsolutePath(), e);
			}
		}
		previous.clear();
	}

	@Override
	public String getName() {
		return CommandFactory.AVAIABLE_COMMANDNAMES[17];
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

}
