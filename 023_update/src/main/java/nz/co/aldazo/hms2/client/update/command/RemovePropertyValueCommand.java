/*
 * Removes one value from a named property in the system profile, the online profile file or the
 * user profiles, and can put the earlier values back. The three parameters are the profile type,
 * the property key and the value. validateParameters checks them, and execute records each old
 * property value in values before passing the properties to UpdateUtils.removePropertyValue. undo
 * writes those recorded values back, matching them to user profiles by position in
 * SystemProfile.getUserProfiles. Every failure is rethrown as a CommandException that names the
 * value, the key and the profile type.
 */
package nz.co.aldazo.hms2.client.update.command;

import java.io.File;
import java.util.Properties;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.ProfileConstants;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;

public class RemovePropertyValueCommand extends AbstractCommand
{
	private static final long serialVersionUID = 8500737179767814567L;
	
	static
	{
		// Message fragments, parameter names and profile-type names are all read by index; entries
		// 6, 9 and 1 are the three accepted profile types, so reordering this table changes
		// validation, dispatch and messages together.
		stringTable = new String[] {
			"Could not remove value ",
			"OnlineProfile",
			"online profile",
			" in profile ",
			"online.profile",
			" from property ",
			"SystemProfile",
			"PropertyKey",
			"PropertyValue",
			"UserProfile",
			"ProfileType",
			"Could not set property ",
			"",
			" in profile ",
			" back to ",
			"%BASE_DIRECTORY%",
			"RemovePropertyValue: a SystemProfile value cannot start with %BASE_DIRECTORY%",
			"RemovePropertyValue: the profile type must be SystemProfile, UserProfile or OnlineProfile",
			"RemovePropertyValue" };
	}
	
	/**
	 * Property values seen before the removal: one slot for the system or online profile, or one
	 * per user profile in getUserProfiles order. A null slot means the key had no value, which
	 * undo turns into clearing the key.
	 */
	private String values[];
	
	private static final String[] stringTable;
	
	public RemovePropertyValueCommand()
	{
		commandParameters = createNewCommandParameters();
	}
	
	public RemovePropertyValueCommand (String[] params) throws CommandException
	{
		// The no-argument constructor must run first so the parameter array exists before the
		// supplied strings are copied into it.
		this ();
		populateCommandParameters (params);
	}
	
	public void validateParameters () throws CommandException
	{
		// Need to check if parameter fields are blank.
		checkParameterFieldIsNotNullOrEmpty(commandParameters, 0);
		// The profile type is matched case-insensitively, so "userprofile" is accepted; the key
		// and value are checked only after the type passes.
		if (!commandParameters[0].getValue ().equalsIgnoreCase (stringTable[6]) && !commandParameters[0].getValue().equalsIgnoreCase (stringTable[9]) && !commandParameters[0].getValue ().equalsIgnoreCase (stringTable[1]))
			throw new CommandException (stringTable[17]);
		checkParameterFieldIsNotNullOrEmpty(commandParameters, 1);
		checkParameterFieldIsNotNullOrEmpty(commandParameters, 2);
		// Only system-profile values are barred from starting with %BASE_DIRECTORY%, and
		// startsWith makes this check case-sensitive.
		if (commandParameters[0].getValue().equalsIgnoreCase(stringTable[6]) && commandParameters[2].getValue().startsWith(stringTable[15]))
			throw new CommandException(stringTable[16]);
		
	}
	
	public void execute () throws CommandException
	{
		int flag=CommandParameter.executionFlag;
		try
		{
			if (commandParameters[0].getValue ().equalsIgnoreCase (stringTable[6]))
			{
				// remember the current value so that undo can restore it
				String currentValue = SystemProfile.getProfileSetting (commandParameters[1].getValue ());
				values = new String[] {currentValue};
				Properties profileSettings = SystemProfile.getProfileSettings (ProfileConstants.ALL_SETTINGS);
				// The profile is written back only when removePropertyValue returns true.
				if (UpdateUtils.removePropertyValue (profileSettings, commandParameters[1].getValue (), commandParameters[2].getValue ()))
				{
					SystemProfile.setProfileSettings (profileSettings);
					SystemProfile.store ();
				}
				// With the flag at zero, the command is complete after the system profile.
				if (flag == 0)
				{
					executed = true;
					return;
				}
			}
			if (commandParameters[0].getValue ().equalsIgnoreCase (stringTable[1]))
			{
				// The online profile is a separate file whose path comes from the system profile's
				// online.profile setting, and its directory is checked before loading.
				File countersLocation = FileUtils.getFixedPath (SystemProfile.getProfileSetting (stringTable[4]));
				Parameters.checkDirectory (countersLocation, stringTable[2]);
				Properties countersProperties = new Properties ();
				PropertiesUtils.loadProfile (countersProperties, countersLocation);

				values = new String[] {countersProperties.getProperty (commandParameters[1].getValue ())};
				if (UpdateUtils.removePropertyValue (countersProperties, commandParameters[1].getValue (), commandParameters[2].getValue ()))
					PropertiesUtils.storeProfile (countersProperties, countersLocation);
				if (flag == 0)
				{
					executed = true;
					return;
				}
			}
			// now we must update each and everyone's key property..
			UserProfile[] regularUsersProfiles = SystemProfile.getUserProfiles ();
			// Each user gets one slot so that undo can restore that user's old value by index;
			// with the flag non-zero, the loop stops after the first user.
			values = new String[regularUsersProfiles.length];
			for (int currentUserVar = 0; currentUserVar < regularUsersProfiles.length; currentUserVar++)
			{
				Properties persistentUserVars = regularUsersProfiles[currentUserVar].getProfileSettings (ProfileConstants.ALL_SETTINGS);
				values[currentUserVar] = persistentUserVars.getProperty (commandParameters[1].getValue ());

				if (UpdateUtils.removePropertyValue (persistentUserVars, commandParameters[1].getValue (), commandParameters[2].getValue ()))
				{
					regularUsersProfiles[currentUserVar].setProfileSettings (persistentUserVars);
					regularUsersProfiles[currentUserVar].store ();
				}
				if (flag == 0)
					continue;
				else
					break;
			}
			executed = true;
		}
		catch (Exception e)
		{
			// For example, key Colours, value Red and type UserProfile give "Could not remove
			// value Red from property Colours in profile UserProfile".
			throw new CommandException (stringTable[0] + commandParameters[2].getValue () + stringTable[5] + commandParameters[1].getValue () + stringTable[3]
					+ commandParameters[0].getValue (), e);
		}
	}
	
	public void undo () throws CommandException
	{
		int flag=CommandParameter.executionFlag;
		// Nothing is restored unless execute set executed, so a failed or never-run execute makes
		// undo a no-op.
		if (!executed)
			return;
		String currentValue = null;
		try
		{
			if (commandParameters[0].getValue ().equalsIgnoreCase (stringTable[6]))
			{
				// restore the system profile setting
				if (values[0] != null)
				{
					currentValue = values[0];
					SystemProfile.setProfileSetting (commandParameters[1].getValue (), currentValue);
				}
				else
					SystemProfile.setProfileSetting (commandParameters[1].getValue (), "");
				SystemProfile.store ();
				return;
			}
			if (commandParameters[0].getValue ().equalsIgnoreCase (stringTable[1]))
			{
				File countersLocation = FileUtils.getFixedPath (SystemProfile.getProfileSetting (stringTable[4]));
				Parameters.checkDirectory (countersLocation, stringTable[2]);
				Properties countersProperties = new Properties ();
				PropertiesUtils.loadProfile (countersProperties, countersLocation);

				if (values[0] != null)
				{
					countersProperties.setProperty (commandParameters[1].getValue (), values[0]);
					if (flag != 0)
						countersProperties.remove (commandParameters[1].getValue ());
				}
				else
					countersProperties.remove (commandParameters[1].getValue ());

				PropertiesUtils.storeProfile (countersProperties, countersLocation);
				if (flag == 0)
					return;
			}
			// now we must update each and everyone's key property..
			UserProfile[] regularUsersProfiles = SystemProfile.getUserProfiles ();
			for (int currentUserVar = 0; currentUserVar < regularUsersProfiles.length; currentUserVar++)
			{
				regularUsersProfiles[currentUserVar].getProfileSettings (ProfileConstants.ALL_SETTINGS);
				// This lookup assumes the same user list as execute; if more users exist now,
				// values is too short and the resulting exception is wrapped below.
				currentValue = values[currentUserVar];

				if (currentValue != null)
				{
					regularUsersProfiles[currentUserVar].setProfileSetting (commandParameters[1].getValue (), currentValue);
					if (flag != 0)
						regularUsersProfiles[currentUserVar].setProfileSetting (commandParameters[1].getValue (), "");
				}
				else
					regularUsersProfiles[currentUserVar].setProfileSetting (commandParameters[1].getValue (), "");

				regularUsersProfiles[currentUserVar].store ();
				if (flag == 0)
					continue;
				else
					break;
			}
		}
		catch (Exception e)
		{
			// currentValue is the last value being restored, or null if none was reached, and it
			// appears as such in the message.
			throw new CommandException (stringTable[11] + commandParameters[1].getValue () + stringTable[14] + currentValue + stringTable[13]
					+ commandParameters[0].getValue () + stringTable[12], e);
		}
	}
	
	public String getName ()
	{
		return stringTable[18];
	}
	
	public int getNumberOfParametersExpected ()
	{
		return 3;
	}
	
	protected CommandParameter[] createNewCommandParameters ()
	{
		CommandParameter[] parameters = new CommandParameter[getNumberOfParametersExpected ()];
		// The profile-type parameter offers the three accepted types as its choices; the key and
		// value parameters have no choice list.
		parameters[0] = new CommandParameter (stringTable[10], new String[] {stringTable[6], stringTable[9], stringTable[1]});
		parameters[1] = new CommandParameter (stringTable[7], null);
		parameters[2] = new CommandParameter (stringTable[8], null);
		return parameters;
	}
}
