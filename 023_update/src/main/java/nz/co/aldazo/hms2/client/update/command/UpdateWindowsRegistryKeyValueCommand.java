package nz.co.aldazo.hms2.client.update.command;

import ca.beq.util.win32.registry.RegistryKey;
import ca.beq.util.win32.registry.RegistryValue;
import ca.beq.util.win32.registry.RootKey;
import ca.beq.util.win32.registry.ValueType;

import nz.co.aldazo.hms2.exception.CommandException;

/**
 * UpdateWindowsRegistryKeyValue(root key, path, value name, value type, value):
 * changes a registry value that exists already; undo sets the old value back.
 */
public class UpdateWindowsRegistryKeyValueCommand extends AbstractWindowsRegistryCommand {

	private static final long serialVersionUID = 4300390474693312484L;

	private RootKey rootKey;

	private ValueType valueType;

	private RegistryValue oldValue;

	public UpdateWindowsRegistryKeyValueCommand() {
		this.commandParameters = createNewCommandParameters();
	}

	public UpdateWindowsRegistryKeyValueCommand(String[] params) throws CommandException {
		this();
		populateCommandParameters(params);
	}

	@Override
	public void validateParameters() throws CommandException {
		for (int i = 0; i < getNumberOfParametersExpected(); i++) {
			checkParameterFieldIsNotNullOrEmpty(commandParameters, i);
		}
		rootKey = validateRootKey(commandParameters[0].getValue());
		valueType = validateValueType(commandParameters[3].getValue());
	}

	@Override
	public void execute() throws CommandException {
		validateParameters();
		String path = commandParameters[1].getValue();
		String valueName = commandParameters[2].getValue();
		RegistryKey.initialize();
		RegistryKey key = new RegistryKey(rootKey, path);
		if (!key.exists() || !key.hasValue(valueName)) {
			throw new CommandException(getName() + ": no value " + valueName + " under " + rootKey + "\\" + path);
		}
		oldValue = key.getValue(valueName);
		key.setValue(new RegistryValue(valueName, valueType, commandParameters[4].getValue()));
		executed = true;
	}

	@Override
	public void undo() throws CommandException {
		if (!executed) {
			return;
		}
		RegistryKey key = new RegistryKey(rootKey, commandParameters[1].getValue());
		if (key.exists()) {
			key.setValue(oldValue);
		}
	}

	@Override
	public String getName() {
		return CommandFactory.AVAIABLE_COMMANDNAMES[11];
	}

	@Override
	public int getNumberOfParametersExpected() {
		return 5;
	}

	@Override
	protected CommandParameter[] createNewCommandParameters() {
		return new CommandParameter[] { new CommandParameter("RootKey", WINDOWS_REGISTRY_ROOT_KEYS), new CommandParameter("Path", null),
			new CommandParameter("ValueName", null), new CommandParameter("ValueType", WINDOWS_REGISTRY_VALUE_TYPES),
			new CommandParameter("Value", null) };
	}

}
