package nz.co.aldazo.hms2.client.update.command;

import ca.beq.util.win32.registry.RootKey;
import ca.beq.util.win32.registry.ValueType;

import nz.co.aldazo.hms2.client.update.UpdateConstants;
import nz.co.aldazo.hms2.exception.CommandException;

/**
 * Base class of the commands that change the Windows registry: the root key
 * and value type names a command script may use.
 */
public abstract class AbstractWindowsRegistryCommand extends AbstractCommand {

	private static final long serialVersionUID = -1830664617451346044L;

	protected static final String[] WINDOWS_REGISTRY_ROOT_KEYS = {
		UpdateConstants.WINDOWS_REGISTRY_HKEY_CLASSES_ROOT,
		UpdateConstants.WINDOWS_REGISTRY_HKEY_CURRENT_USER,
		UpdateConstants.WINDOWS_REGISTRY_HKEY_LOCAL_MACHINE,
		UpdateConstants.WINDOWS_REGISTRY_HKEY_USERS,
		UpdateConstants.WINDOWS_REGISTRY_HKEY_CURRENT_CONFIG,
		UpdateConstants.WINDOWS_REGISTRY_HKEY_PERFORMANCE_DATA,
		UpdateConstants.WINDOWS_REGISTRY_HKEY_DYN_DATA };

	protected static final String[] WINDOWS_REGISTRY_VALUE_TYPES = {
		UpdateConstants.WINDOWS_REGISTRY_VALUE_SZ,
		UpdateConstants.WINDOWS_REGISTRY_VALUE_BINARY,
		UpdateConstants.WINDOWS_REGISTRY_VALUE_DWORD,
		UpdateConstants.WINDOWS_REGISTRY_VALUE_DWORD_BIG_ENDIAN,
		UpdateConstants.WINDOWS_REGISTRY_VALUE_DWORD_LITTLE_ENDIAN,
		UpdateConstants.WINDOWS_REGISTRY_VALUE_EXPAND_SZ,
		UpdateConstants.WINDOWS_REGISTRY_VALUE_FULL_RESOURCE_DESCRIPTOR,
		UpdateConstants.WINDOWS_REGISTRY_VALUE_LINK,
		UpdateConstants.WINDOWS_REGISTRY_VALUE_MULTI_SZ,
		UpdateConstants.WINDOWS_REGISTRY_VALUE_NONE,
		UpdateConstants.WINDOWS_REGISTRY_VALUE_RESOURCE_LIST,
		UpdateConstants.WINDOWS_REGISTRY_VALUE_RESOURCE_REQUIREMENTS_LIST };

	protected RootKey validateRootKey(String name) throws CommandException {
		for (String rootKey : WINDOWS_REGISTRY_ROOT_KEYS) {
			if (rootKey.equalsIgnoreCase(name)) {
				return RootKey.valueOf(rootKey);
			}
		}
		throw new CommandException("unknown root key " + name);
	}

	protected ValueType validateValueType(String name) throws CommandException {
		for (String valueType : WINDOWS_REGISTRY_VALUE_TYPES) {
			if (valueType.equalsIgnoreCase(name)) {
				return ValueType.valueOf("REG_" + valueType);
			}
		}
		throw new CommandException("unknown value type " + name);
	}

}
