/*
 * Sets one property in the system profile, in the online profile file, or in the user profiles,
 * and can undo it from the values it saved. The three parameters are profile type, property key
 * and property value. execute validates them, then doExecute picks the target by profile type,
 * saves the previous values in values, resolves markers in the value (directory markers become
 * absolute paths, the installation id marker becomes a new id), writes and stores. undo runs only
 * after a successful execute and writes the saved values back, blanking or removing the key where
 * none existed. Several branches depend on the shared static CommandParameter.executionFlag.
 */
package nz.co.aldazo.hms2.client.update.command;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.ProfileConstants;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;

public class SetPropertyCommand extends AbstractCommand
{
	private static final long serialVersionUID = -3503946727331010543L;

	/**
	 * Previous values of the key, captured by whichever set method ran last: one entry per user
	 * profile in profile order, or a single entry for the system or online profile. A null entry
	 * means the key was absent, and undo reads entries by the same indices.
	 */
	private String[] values;
	
	/**
	 * Value being restored during undo, held in a field so that the undo failure message can show
	 * it.
	 */
	private String oldValue;
	
	public SetPropertyCommand()
	{
		this.commandParameters = createNewCommandParameters();
	}

	/**
	 * Builds the empty parameter slots, then fills them from params. The version passed in is what
	 * getVersion() later supplies when path markers are resolved.
	 */
	public SetPropertyCommand(final String[] params, final String version) throws CommandException
	{
		this();

		populateCommandParameters(params, version);
	}

	@Override
	public void validateParameters() throws CommandException
	{
		// The profile type is checked first because profileTypeIsNotValid calls getValue() on it.
		checkParameterFieldIsNotNullOrEmpty(this.commandParameters, IDX_PROFILE_TYPE);
		if (profileTypeIsNotValid())
		{
			throw new CommandException(getName() + LS_MSG0
					+ LS_SYSTEM_PROFILE_TYPE + LS_MSG1
					+ LS_PROFILE_TYPE_USER + LS_MSG2
					+ LS_PROFILE_TYPE_ONLINE);
		}
		checkParameterFieldIsNotNullOrEmpty(this.commandParameters,
				IDX_PROPERTY_KEY);
		checkParameterFieldIsNotNullOrEmpty(this.commandParameters,
				IDX_PROPERTY_VALUE);
		// The per-user path marker is resolved only in setPropertyForUserProfile, against the list
		// of user profiles, so a system profile value may not start with it.
		if (profileIsASystemProfile() && this.commandParameters[IDX_PROPERTY_VALUE].getValue().startsWith(LS_PER_USER_PATH))
		{
			throw new CommandException(getName()
					+ LS_MSG3
					+ LS_PER_USER_PATH);
		}
	}

	@Override
	public void execute() throws CommandException
	{
		// Validation runs on every execute, so a command built with the no-argument constructor
		// and filled in later is still checked.
		validateParameters();

		try
		{
			// Any failure, including an IOException from storing a profile, is wrapped with key,
			// value and profile type. The value shown may already be resolved, because the set
			// methods rewrite the value parameter. executed stays false, so a later undo does
			// nothing.
			doExecute();
		}
		catch (Exception e)
		{
			throw new CommandException(getName()
					+ LS_MSG4
					+ this.commandParameters[IDX_PROPERTY_KEY].getValue()
					+ LS_MSG5
					+ this.commandParameters[IDX_PROPERTY_VALUE].getValue()
					+ LS_MSG6
					+ this.commandParameters[IDX_PROFILE_TYPE].getValue(),
					e);
		}
	}

	@Override
	public void undo() throws CommandException
	{
		// Undo does nothing unless doExecute reached its end, which is the only place values is
		// fully set up.
		if (this.executed)
		{
			// Cleared so that the failure message shows only a value reached during this undo. It
			// stays null for the online profile, whose helper never sets it.
			this.oldValue = null;
			try
			{
				doUndo();
			}
			catch (Exception e)
			{
				throw new CommandException(getName()
						+ LS_MSG4
						+ this.commandParameters[IDX_PROPERTY_KEY].getValue()
						+ LS_MSG5
						+ this.oldValue
						+ LS_MSG6
						+ this.commandParameters[IDX_PROFILE_TYPE].getValue()
						+ LS_MSG7,
						e);
			}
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
		// Profile type, property key and property value, at indices 0, 1 and 2.
		return 3;
	}

	@Override
	protected CommandParameter[] createNewCommandParameters()
	{
		// Each slot gets its name and a string list. The key slot has none, and the value slot
		// lists the markers that the set methods resolve.
		CommandParameter[] cp = new CommandParameter[getNumberOfParametersExpected()];
		cp[IDX_PROFILE_TYPE] = new CommandParameter(IDX_PROFILE_TYPE_NAME,
				new String[]
				{ LS_SYSTEM_PROFILE_TYPE,
						LS_PROFILE_TYPE_USER,
						LS_PROFILE_TYPE_ONLINE });
		cp[IDX_PROPERTY_KEY] = new CommandParameter(IDX_PROPERTY_KEY_NAME,
				null);
		cp[IDX_PROPERTY_VALUE] = new CommandParameter(IDX_PROPERTY_VALUE_NAME,
				new String[]
				{ LS_PER_USER_PATH,
						LOOKUP_STRINGS[2],
						LOOKUP_STRINGS[4],
						LOOKUP_STRINGS[1],
						LOOKUP_STRINGS[0],
						LS_NEW_INSTALLATION_ID });
		return cp;
	}

	/**
	 * Restores in the same target order as doExecute: system, online, then user profiles. With
	 * executionFlag 0, the system and online branches return after their own restore, so only one
	 * target is touched.
	 */
	private void doUndo() throws IOException
	{
		if (profileIsASystemProfile())
		{
			undoSystemProfile();
			if (CommandParameter.executionFlag == 0)
			{
				return;
			}
		}
		if (profileIsAnOnlineProfile())
		{
			undoOnlineProfile();
			if (CommandParameter.executionFlag == 0)
			{
				return;
			}
		}
		// Reached for the user profile type, or after the system or online restore when
		// executionFlag is non-zero.
		undoUserProfile();
	}

	/**
	 * Indexes values by the current user profile list, so values must hold at least as many
	 * entries as there are profiles now; otherwise an ArrayIndexOutOfBoundsException surfaces,
	 * wrapped by undo.
	 */
	private void undoUserProfile() throws IOException
	{
		final UserProfile[] ups = SystemProfile.getUserProfiles();
		for (int i = 0; i < ups.length; i++)
		{
			this.oldValue = this.values[i];
			// A null saved value means the key was absent before execute; it is then set to an
			// empty string rather than removed.
			if (this.oldValue != null)
			{
				ups[i].setProfileSetting(this.commandParameters[IDX_PROPERTY_KEY].getValue(),	this.oldValue);
				if (CommandParameter.executionFlag != 0)
				{
					ups[i].setProfileSetting(this.commandParameters[IDX_PROPERTY_KEY].getValue(),"");
				}
			}
			else
			{
				ups[i].setProfileSetting(this.commandParameters[IDX_PROPERTY_KEY].getValue(),"");
			}
			// Each profile is stored on its own, so a failure midway leaves earlier profiles
			// already restored.
			ups[i].store();
			// With a non-zero executionFlag only the first profile is processed, matching
			// setPropertyForUserProfile.
			if (CommandParameter.executionFlag != 0)
			{
				break;
			}
		}
	}

	private void undoOnlineProfile() throws IOException
	{
		// The online profile location comes from a system profile setting and is checked before it
		// is loaded.
		final File fOnlineProfile = FileUtils.getFixedPath(SystemProfile.getProfileSetting(LS_ONLINE_PROFILE_PATH));
		Parameters.checkDirectory(fOnlineProfile, LS_MSG_ONLINE_PROFILE);
		final Properties props = new Properties();
		PropertiesUtils.loadProfile(props, fOnlineProfile);
		// Unlike the system and user profiles, an originally absent key is removed here, not
		// blanked.
		if (this.values[0] != null)
		{
			props.setProperty(this.commandParameters[IDX_PROPERTY_KEY].getValue(), this.values[0]);
			if (CommandParameter.executionFlag != 0)
			{
				props.remove(this.commandParameters[IDX_PROPERTY_KEY].getValue());
			}
		}
		else
		{
			props.remove(this.commandParameters[IDX_PROPERTY_KEY].getValue());
		}
		PropertiesUtils.storeProfile(props, fOnlineProfile);
	}

	private void undoSystemProfile() throws IOException
	{
		// values[0] is the system setting read before the change; if it is null, an empty string
		// is stored instead.
		if (this.values[0] != null)
		{
			this.oldValue = this.values[0];
			SystemProfile.setProfileSetting(this.commandParameters[IDX_PROPERTY_KEY].getValue(), this.oldValue);
			if (CommandParameter.executionFlag != 0)
			{
				SystemProfile.setProfileSetting(this.commandParameters[IDX_PROPERTY_KEY].getValue(), "");
			}
		}
		else
		{
			SystemProfile.setProfileSetting(this.commandParameters[IDX_PROPERTY_KEY].getValue(), "");	
		}
		SystemProfile.store();
	}

	private void doExecute() throws IOException
	{
		// A fresh installation id is generated on every execute from the current installation.id
		// setting, even when the value carries no installation id marker.
		final String installationId = getNewInstallationId();
		if (profileIsASystemProfile())
		{
			// For the system type with executionFlag 0, only the system profile is written.
			setPropertyForSystemProfile(installationId);
			if (CommandParameter.executionFlag == 0)
			{
				this.executed = true;
				return;
			}
		}
		// For the online type, the user profiles are written as well only when executionFlag is
		// non-zero. Any other type reaches the else branch and writes the user profiles, including
		// the system type with a non-zero flag.
		if (profileIsAnOnlineProfile())
		{
			setPropertyForOnlineProfile(installationId);
			if (CommandParameter.executionFlag != 0)
			{
				setPropertyForUserProfile(installationId);
			}
		}
		else
		{
			setPropertyForUserProfile(installationId);
		}
		// Set only after every write has succeeded, which is what enables undo.
		this.executed = true;
	}

	private void setPropertyForUserProfile(final String installationId) throws IOException
	{
		final UserProfile[] ups = SystemProfile.getUserProfiles();
		// Resized to the current profile count and filled by index with each profile's previous
		// value, which undoUserProfile later reads by the same index.
		this.values = new String[ups.length];
		for (int i = 0; i < ups.length; i++)
		{
			final Properties props = ups[i].getProfileSettings(ProfileConstants.ALL_SETTINGS);
			this.values[i] = props.getProperty(this.commandParameters[IDX_PROPERTY_KEY].getValue());
			// The labelled block lets a resolved path skip the installation id and literal
			// branches through break valueSet.
			valueSet:
			{
				// Any of the path markers, including the per-user one, is resolved by
				// UpdateUtils.getAbsolutePaths against getVersion(). This resolution runs again
				// for every profile.
				if (this.commandParameters[IDX_PROPERTY_VALUE].getValue().startsWith(LS_PER_USER_PATH) ||
						this.commandParameters[IDX_PROPERTY_VALUE].getValue().startsWith(LOOKUP_STRINGS[0]) ||
						this.commandParameters[IDX_PROPERTY_VALUE].getValue().startsWith(LOOKUP_STRINGS[4]) ||
						this.commandParameters[IDX_PROPERTY_VALUE].getValue().startsWith(LOOKUP_STRINGS[1]) ||
						this.commandParameters[IDX_PROPERTY_VALUE].getValue().startsWith(LOOKUP_STRINGS[2]))
				{
					final String[] fileValues = UpdateUtils.getAbsolutePaths(
							this.commandParameters[IDX_PROPERTY_VALUE].getValue(),
							getVersion());

					// When there is one path per user profile, profile i gets path i; otherwise
					// every profile gets the first path. Example: three profiles and three paths
					// give each its own path, while three profiles and one path give all of them
					// path 0.
					if (fileValues.length == ups.length)
					{
						props.setProperty(this.commandParameters[IDX_PROPERTY_KEY].getValue(), fileValues[i]);
						if (CommandParameter.executionFlag != 0)
						{
							props.setProperty(this.commandParameters[IDX_PROPERTY_KEY].getValue(),fileValues[0]);
						}
					}
					else
					{
						props.setProperty(this.commandParameters[IDX_PROPERTY_KEY].getValue(), fileValues[0]);
					}
					// With a non-zero executionFlag the block does not break, so the checks below
					// set the key again.
					if (CommandParameter.executionFlag == 0)
					{
						break valueSet;
					}
				}
				if (this.commandParameters[IDX_PROPERTY_VALUE].getValue().startsWith(LS_NEW_INSTALLATION_ID))
				{
					// The parameter itself is overwritten with the id, so later profiles in the
					// loop and any error message see the id rather than the marker.
					this.commandParameters[IDX_PROPERTY_VALUE].setValue(installationId);
					props.setProperty(this.commandParameters[IDX_PROPERTY_KEY].getValue(),	this.commandParameters[IDX_PROPERTY_VALUE].getValue());
				}
				else
				{
					props.setProperty(this.commandParameters[IDX_PROPERTY_KEY].getValue(), this.commandParameters[IDX_PROPERTY_VALUE].getValue());
				}
			}
			// The whole settings set is written back and stored for each profile in turn.
			ups[i].setProfileSettings(props);
			ups[i].store();
			// With a non-zero executionFlag only the first profile is written.
			if (CommandParameter.executionFlag != 0)
			{
				break;
			}
		}
	}

	private void setPropertyForOnlineProfile(final String installationId) throws IOException
	{
		final File fOnlineProfile = FileUtils.getFixedPath(SystemProfile.getProfileSetting(LS_ONLINE_PROFILE_PATH));
		Parameters.checkDirectory(fOnlineProfile, LS_MSG_ONLINE_PROFILE);
		final Properties props = new Properties();
		PropertiesUtils.loadProfile(props, fOnlineProfile);
		// A single previous value, null if the key is absent, is saved for undo.
		this.values = new String[] { props.getProperty(this.commandParameters[IDX_PROPERTY_KEY].getValue()) };

		// Resolves path markers and the installation id marker in the value
		updateSecondCommandParameter(installationId);

		props.setProperty(this.commandParameters[IDX_PROPERTY_KEY].getValue(),
				this.commandParameters[IDX_PROPERTY_VALUE].getValue());

		PropertiesUtils.storeProfile(props, fOnlineProfile);
	}

	private void setPropertyForSystemProfile(final String installationId) throws IOException
	{
		// The previous system setting is saved as the single entry undo will restore.
		this.values = new String[] { SystemProfile.getProfileSetting(this.commandParameters[IDX_PROPERTY_KEY].getValue()) };

		updateSecondCommandParameter(installationId);

		SystemProfile.setProfileSetting(
				this.commandParameters[IDX_PROPERTY_KEY].getValue(),
				this.commandParameters[IDX_PROPERTY_VALUE].getValue());

		SystemProfile.store();
	}

	/**
	 * Rewrites the value parameter in place. A leading directory marker becomes an absolute
	 * filename via UpdateUtils.getAbsoluteFilename, and a leading installation id marker becomes
	 * installationId. Because the parameter is changed, a second execute sees the resolved value,
	 * not the marker. The per-user marker is not handled here.
	 */
	private void updateSecondCommandParameter(final String installationId)
	{
		if (this.commandParameters[IDX_PROPERTY_VALUE].getValue().startsWith(LOOKUP_STRINGS[0]) ||
				this.commandParameters[IDX_PROPERTY_VALUE].getValue().startsWith(LOOKUP_STRINGS[4]) ||
				this.commandParameters[IDX_PROPERTY_VALUE].getValue().startsWith(LOOKUP_STRINGS[1]) ||
				this.commandParameters[IDX_PROPERTY_VALUE].getValue().startsWith(LOOKUP_STRINGS[2]))
		{
			this.commandParameters[IDX_PROPERTY_VALUE].setValue(UpdateUtils.getAbsoluteFilename(
					this.commandParameters[IDX_PROPERTY_VALUE].getValue(),
					getVersion()));
			// With executionFlag 0 a resolved path is final; otherwise the resolved text is still
			// tested for the installation id marker.
			if (CommandParameter.executionFlag == 0)
			{
				return;
			}
		}

		if (this.commandParameters[IDX_PROPERTY_VALUE].getValue().startsWith(LS_NEW_INSTALLATION_ID))
		{
			this.commandParameters[IDX_PROPERTY_VALUE].setValue(installationId);
		}
	}

	private boolean profileTypeIsNotValid()
	{
		// The comparisons ignore case, so "userprofile" is accepted as the user type.
		return !profileIsASystemProfile()
				&& !this.commandParameters[IDX_PROFILE_TYPE].getValue().equalsIgnoreCase(LS_PROFILE_TYPE_USER)
				&& !profileIsAnOnlineProfile();
	}

	private boolean profileIsAnOnlineProfile()
	{
		return this.commandParameters[IDX_PROFILE_TYPE].getValue().equalsIgnoreCase(
				LS_PROFILE_TYPE_ONLINE);
	}

	private boolean profileIsASystemProfile()
	{
		return this.commandParameters[IDX_PROFILE_TYPE].getValue().equalsIgnoreCase(
				LS_SYSTEM_PROFILE_TYPE);
	}

	private String getNewInstallationId()
	{
		// The new id is derived from the current installation.id system setting by
		// PropertiesUtils.
		return PropertiesUtils.getNewInstallationId(SystemProfile.getProfileSetting(USER_EDI_1));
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
					mask = 7;
					break;
				case 1:
					mask = 57;
					break;
				case 2:
					mask = 3;
					break;
				case 3:
					mask = 44;
					break;
				default:
					mask = 32;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	private static final int IDX_PROFILE_TYPE = 0;

	private static final int IDX_PROPERTY_KEY = 1;

	private static final int IDX_PROPERTY_VALUE = 2;

	private static final String USER_EDI_1 = "installation.id";

	/**
	 * Message words and markers, addressed by index through the named constants below, so
	 * reordering entries changes which text each constant gets. Markers are matched as prefixes of
	 * the value with startsWith.
	 */
	private static final String[] LOOKUP_STRINGS = {
		"%DOWNLOAD_DIRECTORY%",
		"%INSTALLATION_DIRECTORY%",
		"%INSTALLATION_DIRECTORY_ONLINE%",
		"%NEW_INSTALLATION_ID%",
		"%EXE_PATH%",
		"SetProperty",
		"%BASE_DIRECTORY%",
		": could not set property ",
		" to ",
		" in profile ",
		"online profile",
		"online.profile",
		"OnlineProfile",
		"UserProfile",
		"PropertyValue",
		"PropertyKey",
		"ProfileType",
		"SystemProfile",
		", ",
		": the profile type must be ",
		" or ",
		": a SystemProfile value cannot start with ",
		" (undo)" };

	private static final String LS_COMMAND_NAME = LOOKUP_STRINGS[5];

	private static final String IDX_PROFILE_TYPE_NAME = LOOKUP_STRINGS[16];

	private static final String IDX_PROPERTY_KEY_NAME = LOOKUP_STRINGS[15];

	private static final String IDX_PROPERTY_VALUE_NAME = LOOKUP_STRINGS[14];

	private static final String LS_SYSTEM_PROFILE_TYPE = LOOKUP_STRINGS[17];

	private static final String LS_PROFILE_TYPE_USER = LOOKUP_STRINGS[13];

	private static final String LS_PROFILE_TYPE_ONLINE = LOOKUP_STRINGS[12];

	// Path marker that is only valid for user profiles
	private static final String LS_PER_USER_PATH = LOOKUP_STRINGS[6];

	private static final String LS_NEW_INSTALLATION_ID = LOOKUP_STRINGS[3];

	private static final String LS_ONLINE_PROFILE_PATH = LOOKUP_STRINGS[11];

	private static final String LS_MSG_ONLINE_PROFILE = LOOKUP_STRINGS[10];

	private static final String LS_MSG0 = LOOKUP_STRINGS[19];
	private static final String LS_MSG1 = LOOKUP_STRINGS[18];
	private static final String LS_MSG2 = LOOKUP_STRINGS[20];
	private static final String LS_MSG3 = LOOKUP_STRINGS[21];
	private static final String LS_MSG4 = LOOKUP_STRINGS[7];
	private static final String LS_MSG5 = LOOKUP_STRINGS[8];
	private static final String LS_MSG6 = LOOKUP_STRINGS[9];
	private static final String LS_MSG7 = LOOKUP_STRINGS[22];
}
