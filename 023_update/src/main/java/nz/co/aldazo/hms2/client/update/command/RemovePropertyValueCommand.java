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
		
		/**
		 * decodes the string table; each character is XORed with a key
		 * chosen by its position.
		 */
		String[] s=new String[19];
		int i=0, state=-1;
		String d="";
loop:	for (;;)
		{
			char[] c=d.toCharArray();
			for (int j=0;j<c.length;j++)
				c[j]^=(j%5==3?85:j%5==1?32:j%5==0?55:j%5==2?19:101);
			String v=(new String(c)).intern();
			switch(state)
			{
				case 0: s[i]=v;i=2;d="";state=1;continue loop;
				case 1: s[i]=v;i=3;d="";state=2;continue loop;
				case 2: s[i]=v;i=4;d="";state=3;continue loop;
				case 3: s[i]=v;i=5;d="";state=4;continue loop;
				case 4: s[i]=v;i=6;d="";state=5;continue loop;
				case 5: s[i]=v;i=7;d="";state=6;continue loop;
				case 6: s[i]=v;i=8;d="";state=7;continue loop;
				case 7: s[i]=v;i=9;d="";state=8;continue loop;
				case 8: s[i]=v;i=10;d="";state=9;continue loop;
				case 9: s[i]=v;i=11;d="";state=10;continue loop;
				case 10: s[i]=v;i=12;d="";state=11;continue loop;
				case 11: s[i]=v;i=13;d="";state=12;continue loop;
				case 12: s[i]=v;i=14;d="";state=13;continue loop;
				case 13: s[i]=v;i=15;d="";state=14;continue loop;
				case 14: s[i]=v;i=16;d="";state=15;continue loop;
				case 15: s[i]=v;i=17;d="";state=16;continue loop;
				case 16: s[i]=v;i=18;d="";state=17;continue loop;
				case 17: s[i]=v;break loop;
				case -1: default: s[i]=v;i=1;d="";state=0;continue loop;
			}
		}
		stringTable = s;
	}
	
	private String values[];
	
	private static final String[] stringTable;
	
	public RemovePropertyValueCommand()
	{
		commandParameters = createNewCommandParameters();
	}
	
	public RemovePropertyValueCommand (String[] params) throws CommandException
	{
		this ();
		populateCommandParameters (params);
	}
	
	public void validateParameters () throws CommandException
	{
		// Need to check if parameter fields are blank.
		checkParameterFieldIsNotNullOrEmpty(commandParameters, 0);
		if (!commandParameters[0].getValue ().equalsIgnoreCase (stringTable[6]) && !commandParameters[0].getValue().equalsIgnoreCase (stringTable[9]) && !commandParameters[0].getValue ().equalsIgnoreCase (stringTable[1]))
			throw new CommandException (stringTable[17]);
		checkParameterFieldIsNotNullOrEmpty(commandParameters, 1);
		checkParameterFieldIsNotNullOrEmpty(commandParameters, 2);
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
				if (UpdateUtils.removePropertyValue (profileSettings, commandParameters[1].getValue (), commandParameters[2].getValue ()))
				{
					SystemProfile.setProfileSettings (profileSettings);
					SystemProfile.store ();
				}
				if (flag == 0)
				{
					executed = true;
					return;
				}
			}
			if (commandParameters[0].getValue ().equalsIgnoreCase (stringTable[1]))
			{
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
			throw new CommandException (stringTable[0] + commandParameters[2].getValue () + stringTable[5] + commandParameters[1].getValue () + stringTable[3]
					+ commandParameters[0].getValue (), e);
		}
	}
	
	public void undo () throws CommandException
	{
		int flag=CommandParameter.executionFlag;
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
		parameters[0] = new CommandParameter (stringTable[10], new String[] {stringTable[6], stringTable[9], stringTable[1]});
		parameters[1] = new CommandParameter (stringTable[7], null);
		parameters[2] = new CommandParameter (stringTable[8], null);
		return parameters;
	}
}
