/*
 * Sets one named value under a Windows registry key through the ca.beq registry library, and can
 * undo it. validateParameters copies the five parameters (root key, path, value name, value type,
 * value) into fields and rejects empty ones. execute creates the key if it is missing, remembers
 * any earlier value and writes the new one. undo, only after a successful execute, deletes a key
 * it created, or restores the earlier value, or deletes the value it added.
 */
package nz.co.aldazo.hms2.client.update.command;

import ca.beq.util.win32.registry.RegistryException;
import ca.beq.util.win32.registry.RegistryKey;
import ca.beq.util.win32.registry.RegistryValue;
import ca.beq.util.win32.registry.RootKey;
import ca.beq.util.win32.registry.ValueType;

import nz.co.aldazo.hms2.exception.CommandException;

public class SetWindowsRegistryKeyValueCommand extends AbstractWindowsRegistryCommand
{

	private static final long serialVersionUID = -3726704924856371402L;

	private RootKey rootKey;
	
	private String path;
	
	private String valueName;
	
	private ValueType valueType;
	
	private String value;
	
	/**
	 * Value present before execute; it stays null when reading it threw a RegistryException, which
	 * counts as absent.
	 */
	private RegistryValue oldRegValue;
	
	/**
	 * True only when execute created the key, so undo deletes the whole key rather than just the
	 * value.
	 */
	private boolean keyCreated;
	
	public SetWindowsRegistryKeyValueCommand()
	{
		this.commandParameters = createNewCommandParameters();
	}

	public SetWindowsRegistryKeyValueCommand(final String[] params) throws CommandException
	{
		this();

		populateCommandParameters(params);
	}

	@Override
	public void validateParameters() throws CommandException
	{
		try
		{
			// Root key and value type go through the inherited validators, and their messages are
			// prefixed with the command name.
			this.rootKey = validateRootKey(this.commandParameters[IDX_ROOT_KEY].getValue());
		}
		catch (CommandException ce)
		{
			throw new CommandException(getName() + LS_MSG0 + ce.getMessage(), ce);
		}
		this.path = this.commandParameters[IDX_PATH].getValue();
		// Path, value name and value each reject null and the empty string.
		if (this.path == null || this.path.equals(""))
		{
			throw new CommandException(getName() + LS_MSG0 + LS_PATH + LS_MSG4);
		}
		
		this.valueName = this.commandParameters[IDX_VALUE_NAME].getValue();
		if (this.valueName == null || this.valueName.equals(""))
		{
			throw new CommandException(getName() + LS_MSG0 + LS_VALUE_NAME + LS_MSG4);
		}

		try
		{
			this.valueType = validateValueType(this.commandParameters[IDX_VALUE_TYPE].getValue());
		}
		catch (CommandException ce)
		{
			throw new CommandException(getName() + LS_MSG0 + ce.getMessage(), ce);
		}
		this.value = this.commandParameters[IDX_VALUE].getValue();
		if (this.value == null || this.value.equals(""))
		{
			throw new CommandException(getName() + LS_MSG0 + LS_VALUE + LS_MSG4);
		}
	}

	@Override
	public void execute() throws CommandException
	{
		validateParameters();
		
		try 
		{
			// The registry library is initialized before any key is opened. Undo skips this step
			// and runs only after execute has done it.
			RegistryKey.initialize();
			RegistryKey rk = new RegistryKey(this.rootKey, this.path);
			if (!rk.exists())
			{
				rk.create();
				this.keyCreated = true;
			}
						
			try 
			{
				// A read failure is taken to mean the value did not exist. oldRegValue then stays
				// null, so undo deletes the value.
				this.oldRegValue = rk.getValue(this.valueName); 
			}
			catch (RegistryException re )
			{
				// do nothing
			}
			
			rk.setValue(new RegistryValue(this.valueName, this.valueType, this.value));
			// Set only after setValue succeeds; any failure is wrapped with root key, path and
			// value.
			this.executed = true;
		}
		catch (Exception e)
		{
			throw new CommandException(getName() + LS_MSG1 + LS_ROOT_KEY + this.commandParameters[IDX_ROOT_KEY].getValue() + "" + LS_PATH_LABEL + this.commandParameters[IDX_PATH].getValue() + "" + LS_VALUE_LABEL + this.value + LS_MSG8, e);
		}
		
	}

	@Override
	public void undo() throws CommandException
	{
		if (!this.executed)
		{
			return;
		}
		
		try
		{
			RegistryKey rk = new RegistryKey(this.rootKey, this.path);
			// With executionFlag 0, deleting a created key is the whole undo; otherwise the value
			// steps below still run.
			if (this.keyCreated)
			{
				rk.delete();
				if (CommandParameter.executionFlag == 0)
				{
					return;
				}
			}
			// The exists() checks skip restoring or deleting when the key is no longer there.
			if (this.oldRegValue != null)
			{
				if (rk.exists())
				{
					rk.setValue(this.oldRegValue);
				}
			}
			else if (rk.exists())
			{
				rk.deleteValue(this.valueName);
			}
		}
		catch (Exception e)
		{
			throw new CommandException(getName() + LS_MSG5 + LS_ROOT_KEY + this.commandParameters[IDX_ROOT_KEY].getValue() + "" + LS_PATH_LABEL + this.commandParameters[IDX_PATH].getValue() + "", e);
		}
	}

	@Override
	public String getName()
	{
		return LS_COMMAND_NAME;
	}

	@Override
	public int getNumberOfParametersExpected()
	{
		// Root key, path, value name, value type and value, at indices 0 to 4.
		return 5;
	}
	
	@Override
	protected CommandParameter[] createNewCommandParameters()
	{
		CommandParameter[] cp = new CommandParameter[getNumberOfParametersExpected()];
		// The root key and value type slots get the inherited lists of registry names; the other
		// slots have none.
		cp[IDX_ROOT_KEY] = new CommandParameter(IDX_ROOT_KEY_NAME, WINDOWS_REGISTRY_ROOT_KEYS);
		cp[IDX_PATH] = new CommandParameter(LS_PATH, null);
		cp[IDX_VALUE_NAME] = new CommandParameter(LS_VALUE_NAME, null);
		cp[IDX_VALUE_TYPE] = new CommandParameter(IDX_VALUE_TYPE_NAME, WINDOWS_REGISTRY_VALUE_TYPES);
		cp[IDX_VALUE] = new CommandParameter(LS_VALUE, null);
		return cp;
	}

	// Decodes an entry of the string table
	private static String decode(final String encoded)
	{
		final char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			final int mask;
			switch (i % 5)
			{
				case 0:
					mask = 120;
					break;
				case 1:
					mask = 98;
					break;
				case 2:
					mask = 71;
					break;
				case 3:
					mask = 31;
					break;
				default:
					mask = 26;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	private static final int IDX_ROOT_KEY = 0;

	private static final int IDX_PATH = 1;

	private static final int IDX_VALUE_NAME = 2;

	private static final int IDX_VALUE_TYPE = 3;

	private static final int IDX_VALUE = 4;

	/**
	 * Parameter names and message words, addressed by index through the constants below, so
	 * reordering entries changes which text each constant gets.
	 */
	private static final String[] LOOKUP_STRINGS = { "ValueType", "Path", "RootKey", "Value",
		"ValueName", " root key: ", ": could not undo the value of", " path: ", " is empty", ": ", "SetWindowsRegistryKeyValue", " value: ",
		"", ": could not set the value of" };
		
	private static final String LS_COMMAND_NAME = LOOKUP_STRINGS[10];

	private static final String IDX_ROOT_KEY_NAME = LOOKUP_STRINGS[2];

	private static final String LS_PATH = LOOKUP_STRINGS[1];

	private static final String LS_VALUE_NAME = LOOKUP_STRINGS[4];

	private static final String LS_VALUE = LOOKUP_STRINGS[3];

	private static final String IDX_VALUE_TYPE_NAME = LOOKUP_STRINGS[0];

	private static final String LS_ROOT_KEY = LOOKUP_STRINGS[5];

	private static final String LS_PATH_LABEL = LOOKUP_STRINGS[7];

	private static final String LS_VALUE_LABEL = LOOKUP_STRINGS[11];

	private static final String LS_MSG0 = LOOKUP_STRINGS[9];
	private static final String LS_MSG1 = LOOKUP_STRINGS[13];
	private static final String LS_MSG4 = LOOKUP_STRINGS[8];
	private static final String LS_MSG5 = LOOKUP_STRINGS[6];
	private static final String LS_MSG8 = LOOKUP_STRINGS[12];
}
